/*
 * Lets the user edit the application-wide settings held in the default ProfileManager's
 * AppProperties and writes them back when OK is pressed. createDialogArea builds four groups of
 * widgets: general options, version check with proxy, language and EXIF date handling. It then
 * fills the widgets from the stored settings and sets which proxy widgets are enabled. okPressed
 * reads every widget back into the same AppProperties object and saves it through the manager
 * before closing. All widget fields stay null until createDialogArea has run, so loadSettings,
 * updateProxyControls and okPressed only work after it.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.model.SettingsTypes.DateSource;
import am.amok.exifsorter.model.SettingsTypes.Language;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.UiUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OptionsDialog extends TitleAreaDialog {
    private static final Logger logger = LogManager.getLogger(OptionsDialog.class);

    /**
     * Source of the shared AppProperties; loadSettings and okPressed both go through getConfig on
     * it, and okPressed persists the result with saveConfig.
     */
    private final ProfileManager context;
    private final IconRegistry imageRegistry = IconRegistry.getInstance();

    private Button checkVersionButton;
    private Button useProxyButton;
    private Button showSplashButton;
    private Text proxyHostText;
    private Text proxyPortText;
    private Label proxyHostLabel;
    private Label proxyPortLabel;
    private ComboViewer languageViewer;
    private Button currentDateButton;
    private Button fileDateButton;
    private Button rememberPositionButton;
    private Button loadDefaultProfileButton;

    public OptionsDialog(Shell parentShell) {
        super(parentShell);

        // Adds resizing and maximizing to the default dialog style; the style has to be set before
        // the shell is created, hence in the constructor.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);

        this.context = ProfileManager.getDefaultInstance();
    }

    /**
     * Copies the stored values into the widgets. A null proxy host or port becomes an empty field
     * rather than the text "null".
     */
    private void loadSettings() {
        final AppProperties props = context.getConfig();

        final String proxyHost = props.getProxyHost();
        final Integer proxyPort = props.getProxyPort();
        final DateSource dateSource = props.getMissingExifDate();
        final String language = props.getLanguage();

        checkVersionButton.setSelection(props.isCheckVersion());
        useProxyButton.setSelection(props.isUseProxy());
        showSplashButton.setSelection(props.isShowSplash());

        // Any date source other than CURRENT_DATE, null included, selects the file-date radio, so
        // exactly one of the two radios is on after loading.
        if (dateSource == DateSource.CURRENT_DATE) {
            currentDateButton.setSelection(true);
        } else {
            fileDateButton.setSelection(true);
        }

        rememberPositionButton.setSelection(props.isRememberPosition());
        loadDefaultProfileButton.setSelection(props.isLoadDefaultProfile());

        proxyHostText.setText(proxyHost == null ? "" : proxyHost);
        proxyPortText.setText(proxyPort == null ? "" : proxyPort.toString());
        // The stored tag is resolved with Language.fromTag and turned into a Locale, then selected
        // with reveal on; if the tag matches no Language, the combo keeps no selection.
        Language.fromTag(language)
            .map(Language::toLocale)
            .map(StructuredSelection::new)
            .ifPresent((selection) -> languageViewer.setSelection(selection, true));
    }

    /**
     * The proxy options only matter when the version check is on. Unchecking checkVersionButton
     * disables the proxy check box and all four host and port widgets whatever their state.
     * Checking it re-enables the proxy check box and enables host and port only while that box is
     * ticked. Disabled fields keep their text, and okPressed still saves it.
     */
    private void updateProxyControls() {
        if (checkVersionButton.getSelection()) {
            useProxyButton.setEnabled(true);

            boolean selection = useProxyButton.getSelection();

            proxyHostLabel.setEnabled(selection);
            proxyPortLabel.setEnabled(selection);
            proxyHostText.setEnabled(selection);
            proxyPortText.setEnabled(selection);
        } else {
            useProxyButton.setEnabled(false);
            proxyHostLabel.setEnabled(false);
            proxyPortLabel.setEnabled(false);
            proxyHostText.setEnabled(false);
            proxyPortText.setEnabled(false);
        }
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);

        // Initial size is given in logical units and passed through UiUtils.scale; centering comes
        // after it so the centered position uses this size.
        newShell.setSize(UiUtils.scale(700), UiUtils.scale(550));
        newShell.setText(Messages.getString("OptionsDialog.title"));
        newShell.setImage(imageRegistry.getImage(ImageKey.OPTIONS));

        UiUtils.centerShell(getParentShell(), newShell);
    }

    @Override
    public void create() {
        super.create();

        // The title area exists only once super.create has built the dialog, so the title has to
        // be set after that call.
        setTitle(AppConstants.APP_NAME + " " + Messages.getString("OptionsDialog.title"));
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // The superclass area is returned to JFace, while all groups are added to an inner
        // one-column container that grabs the free space.
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        {
            final Group generalGroup = new Group(container, SWT.NONE);

            generalGroup.setText(Messages.getString("OptionsDialog.group.general"));
            generalGroup.setLayout(new GridLayout());
            generalGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            // The three general check boxes only re-run updateProxyControls when clicked; their
            // values are read in okPressed.
            showSplashButton = new Button(generalGroup, SWT.CHECK);
            showSplashButton.setText(Messages.getString("OptionsDialog.button.showSplashScreen"));
            showSplashButton.addListener(SWT.Selection, event -> updateProxyControls());

            rememberPositionButton = new Button(generalGroup, SWT.CHECK);
            rememberPositionButton.setText(Messages.getString("OptionsDialog.button.rememberWindowPosition"));
            rememberPositionButton.addListener(SWT.Selection, event -> updateProxyControls());

            loadDefaultProfileButton = new Button(generalGroup, SWT.CHECK);
            loadDefaultProfileButton.setText(Messages.getString("OptionsDialog.button.loadDefaultProfileOnStartup"));
            loadDefaultProfileButton.addListener(SWT.Selection, event -> updateProxyControls());
        }

        {
            final Group checkVersionGroup = new Group(container, SWT.NONE);

            checkVersionGroup.setText(Messages.getString("OptionsDialog.group.versionCheck"));
            checkVersionGroup.setLayout(new GridLayout(2, false));
            // Two columns so that each proxy label sits beside its field; the two check boxes
            // below span both columns to take a full row each.
            checkVersionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));

            checkVersionButton = new Button(checkVersionGroup, SWT.CHECK);
            checkVersionButton.setText(Messages.getString("OptionsDialog.button.checkForNewVersoinOnStartup"));
            checkVersionButton.addListener(SWT.Selection, event -> updateProxyControls());
            checkVersionButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));

            useProxyButton = new Button(checkVersionGroup, SWT.CHECK);
            useProxyButton.setText(Messages.getString("OptionsDialog.button.useProxyServer"));
            useProxyButton.addListener(SWT.Selection, event -> updateProxyControls());
            useProxyButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));

            // Both proxy labels share this scaled width as hint and minimum, which keeps the host
            // and port fields starting at the same x position.
            final int labelWidth = UiUtils.scale(90);

            proxyHostLabel = new Label(checkVersionGroup, SWT.NONE);
            proxyHostLabel.setText("HTTP Proxy:");
            final GridData gridLabelHost = new GridData();
            gridLabelHost.widthHint = labelWidth;
            gridLabelHost.minimumWidth = labelWidth;
            proxyHostLabel.setLayoutData(gridLabelHost);

            proxyHostText = new Text(checkVersionGroup, SWT.BORDER);
            proxyHostText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            proxyPortLabel = new Label(checkVersionGroup, SWT.NONE);
            proxyPortLabel.setText("Port:");
            final GridData gridLabelPort = new GridData();
            gridLabelPort.widthHint = labelWidth;
            gridLabelPort.minimumWidth = labelWidth;
            proxyPortLabel.setLayoutData(gridLabelPort);

            final GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
            gridData.widthHint = UiUtils.scale(30);
            proxyPortText = new Text(checkVersionGroup, SWT.BORDER);
            proxyPortText.setLayoutData(gridData);
        }

        {
            final Group languageGroup = new Group(container, SWT.NONE);
            languageGroup.setText(Messages.getString("OptionsDialog.group.language"));
            final GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 5;
            layout.marginWidth = 5;
            languageGroup.setLayout(layout);
            languageGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            final Label labelLanguage = new Label(languageGroup, SWT.NONE);
            labelLanguage.setText(Messages.getString("OptionsDialog.label.language") + ":");

            // Read-only, so only the listed locales can be chosen. The label provider shows each
            // Locale by its display language, named in the JVM's default locale.
            languageViewer = new ComboViewer(languageGroup, SWT.READ_ONLY);

            languageViewer.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(final Object element) {
                    return ((Locale) element).getDisplayLanguage();
                }
            });

            languageViewer.setContentProvider(ArrayContentProvider.getInstance());

            final Combo languageCombo = languageViewer.getCombo();
            // The height hint and minimum height come from the combo's own preferred height passed
            // through UiUtils.scale, so the row keeps that height when the group shrinks.
            final int languageComboHeight = UiUtils.scale(languageCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            languageCombo.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(SWT.DEFAULT, languageComboHeight).minSize(SWT.DEFAULT, languageComboHeight).create());

            final Label restartLabel = new Label(languageGroup, SWT.NONE);
            restartLabel.setText("(" + Messages.getString("OptionsDialog.requiresRestart") + ")");
            // Spans both columns, so the restart note gets its own row, aligned right under the
            // combo.
            restartLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, false, false, 2, 1));
        }

        {
            final Group exifGroup = new Group(container, SWT.NONE);
            exifGroup.setText(Messages.getString("OptionsDialog.group.exif"));
            exifGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(5, 5).create());
            exifGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

            // The left cell of the two-column EXIF group holds the label and both radios; the
            // right cell is filled by an empty label further down.
            final Composite columnLeft = new Composite(exifGroup, SWT.NONE);
            final GridLayout leftLayout = new GridLayout();
            leftLayout.marginHeight = 0;
            leftLayout.marginWidth = 0;
            columnLeft.setLayout(leftLayout);

            final Label missingLabel = new Label(columnLeft, SWT.NONE);
            missingLabel.setText(Messages.getString("OptionsDialog.label.missingExifDate"));

            // Both radios have columnLeft as their parent, so SWT keeps them mutually exclusive.
            currentDateButton = new Button(columnLeft, SWT.RADIO);
            currentDateButton.setText(Messages.getString("OptionsDialog.button.useCurrentDate"));
            currentDateButton.addListener(SWT.Selection, event -> updateProxyControls());

            fileDateButton = new Button(columnLeft, SWT.RADIO);
            fileDateButton.setText(Messages.getString("OptionsDialog.button.useFileDate"));
            // Empty filler label taking the second column of exifGroup.
            new Label(exifGroup, SWT.NONE);
            fileDateButton.addListener(SWT.Selection, event -> updateProxyControls());
        }

        // Order matters here. The combo input must hold the locales before loadSettings selects
        // one. The enabled states must be computed after the check boxes carry their loaded
        // values.
        populateLanguages();
        loadSettings();
        updateProxyControls();

        return area;
    }

    /**
     * Offers every Language constant, converted to a Locale, in enum order; these Locale objects
     * are what loadSettings selects and okPressed reads back.
     */
    private void populateLanguages() {
        languageViewer.setInput(
            Arrays.stream(Language.values())
                .map(Language::toLocale)
                .toArray(Locale[]::new)
        );
    }

    @Override
    protected void okPressed() {
        final AppProperties props = context.getConfig();
        props.setUseProxy(this.useProxyButton.getSelection());
        props.setCheckVersion(checkVersionButton.getSelection());
        props.setShowSplash(showSplashButton.getSelection());

        // The date source follows whichever radio is on; if neither were selected, the stored
        // value would stay as it was.
        if (currentDateButton.getSelection()) {
            props.setMissingExifDate(DateSource.CURRENT_DATE);
        }
        if (fileDateButton.getSelection()) {
            props.setMissingExifDate(DateSource.FILE_DATE);
        }

        props.setRememberPosition(rememberPositionButton.getSelection());
        props.setLoadDefaultProfile(loadDefaultProfileButton.getSelection());

        // The first selected Locale is stored through Locale.toString, for example a Locale with
        // language de and country DE is stored as de_DE. With no selection the stored language is
        // left unchanged.
        Optional.ofNullable(languageViewer.getStructuredSelection().getFirstElement())
            .filter(Locale.class::isInstance)
            .map(Locale.class::cast)
            .map(Locale::toString)
            .ifPresent(props::setLanguage);

        // The host is stored exactly as typed, without trimming, and an empty field stores an
        // empty string.
        props.setProxyHost(proxyHostText.getText());

        // After trimming, a text of digits only is stored as the port, for example " 8080 "
        // becomes 8080. An empty text clears the port to null. Anything else, such as "80a",
        // leaves the previously stored port unchanged without any message.
        final String portString = proxyPortText.getText().trim();
        if ((!portString.isEmpty()) && portString.matches("\\d+")) {
            props.setProxyPort(Integer.valueOf(portString));
        } else if (portString.isEmpty()) {
            props.setProxyPort(null);
        }

        // A failed save is logged and shown to the user, but the dialog still closes through
        // super.okPressed. The edited values remain in the in-memory AppProperties.
        try {
            context.saveConfig();
        } catch (final IOException e) {
            logger.error(e.getMessage(), e);
            UiUtils.showException(getShell(), e);
        }

        super.okPressed();
    }
}

/*
 * Lets the user rename and delete profiles, and choose one, from those held by the default
 * ProfileManager. The profiles are listed in a table with a name column and a default-marker
 * column. Each button acts on the first selected row through getSelectedProfile and changes the
 * manager's in-memory profiles directly. It then reloads the table from getSortedProfiles with
 * refreshProfiles. Nothing is persisted until OK, which resumes the manager's notifications and
 * saves; Cancel reloads the stored profiles instead. The three buttons start disabled and are
 * enabled by the table's selection listener.
 */
package am.amok.exifsorter.dialog;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.UiUtils;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ProfileManagerDialog extends TitleAreaDialog {
    private static final Logger logger = LogManager.getLogger(ProfileManagerDialog.class);

    private final IconRegistry imageRegistry = IconRegistry.getInstance();

    private final ProfileManager context;

    private TableViewer profileViewer;
    private Button deleteButton;
    private Button renameButton;
    private Button defaultButton;

    public ProfileManagerDialog(final Shell parentShell) {
        super(parentShell);

        this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);

        this.context = ProfileManager.getDefaultInstance();
    }

    @Override
    public void create() {
        super.create();

        this.setTitle(Messages.getString("ProfileManagerDialog.areaTitle"));
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);

        final Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

        Composite tableComposite = new Composite(container, SWT.NONE);
        final GridLayout tableCompositeLayout = new GridLayout(2, false);
        tableCompositeLayout.marginHeight = 0;
        tableCompositeLayout.marginWidth = 5;
        tableComposite.setLayout(tableCompositeLayout);
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // FULL_SELECTION lets a click anywhere in a row select that profile; the array content
        // provider takes the list from getSortedProfiles directly as input.
        profileViewer = new TableViewer(tableComposite, SWT.BORDER | SWT.FULL_SELECTION);
        profileViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Any selection change enables all three action buttons, so they become usable once the
        // user picks a row.
        profileViewer.addSelectionChangedListener((event) -> {
            deleteButton.setEnabled(true);
            renameButton.setEnabled(true);
            defaultButton.setEnabled(true);
        });

        final Table table = profileViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        final int tableColumnDefaultWidth = UiUtils.scale(100);

        TableViewerColumn profileNameColumn = new TableViewerColumn(profileViewer, SWT.NONE);

        profileNameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                // Null or non-Profile elements render as an empty cell instead of throwing a
                // ClassCastException.
                return Optional.ofNullable(element)
                    .filter(Profile.class::isInstance)
                    .map(Profile.class::cast)
                    .map(Profile::getProfileName)
                    .orElse("");
            }
        });

        final TableColumn nameColumn = profileNameColumn.getColumn();
        nameColumn.setText(Messages.getString("ProfileManagerDialog.tableColumn.name"));
        nameColumn.setWidth(UiUtils.scale(150));

        TableViewerColumn profileDefaultColumn = new TableViewerColumn(profileViewer, SWT.NONE);

        profileDefaultColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                // Only profiles whose isDefaultProfile returns true get the localized marker text;
                // every other row shows an empty string.
                return Optional.ofNullable(element)
                    .filter(Profile.class::isInstance)
                    .map(Profile.class::cast)
                    .filter(Profile::isDefaultProfile)
                    .map(profile -> Messages.getString("ProfileManagerDialog.tableItem.default"))
                    .orElse("");
            }
        });

        final TableColumn defaultColumn = profileDefaultColumn.getColumn();
        defaultColumn.setText(Messages.getString("ProfileManagerDialog.tableColumn.default"));
        defaultColumn.setWidth(tableColumnDefaultWidth);

        // Second grid column beside the table, stacking the three buttons vertically.
        Composite buttonComposite = new Composite(tableComposite, SWT.NONE);
        buttonComposite.setLayout(GridLayoutFactory.swtDefaults().margins(2, 0).create());

        renameButton = new Button(buttonComposite, SWT.PUSH);
        renameButton.setEnabled(false);
        renameButton.setText(Messages.getString("ProfileManagerDialog.button.rename"));
        renameButton.addSelectionListener(SelectionListener.widgetSelectedAdapter((event) -> {
            // Opens an input dialog prefilled with the current name. ProfileNameValidator accepts
            // that unchanged name but rejects any other existing name, or a name shorter than
            // three characters. The new name is set on the Profile object itself, so it lives in
            // the manager until OK saves it or Cancel reloads. Any exception is logged and shown
            // rather than passed to the event loop.
            this.getSelectedProfile().ifPresent(
                profile -> {
                    try {
                        final String currentName = profile.getProfileName();

                        final InputDialog nameDialog = new InputDialog(getShell(), Messages.getString("ProfileName.title"), Messages.getString("ProfileName.label.enterProfileName"), currentName, new ProfileNameValidator(currentName, context));
                        if (nameDialog.open() == Window.OK) {
                            profile.setProfileName(nameDialog.getValue());
                        }

                        // Runs even when the input dialog was cancelled; in that case it simply
                        // redraws the unchanged list.
                        refreshProfiles();
                    } catch (final Exception e) {
                        logger.error(e.getMessage(), e);
                        UiUtils.showException(getShell(), e);
                    }
                }
            );
        }));

        // The default column width serves as width hint and minimum for every button, which keeps
        // the three buttons equally wide.
        final GridData renameButtonData = new GridData();
        renameButtonData.horizontalAlignment = SWT.FILL;
        renameButtonData.minimumWidth = tableColumnDefaultWidth;
        renameButtonData.widthHint = tableColumnDefaultWidth;
        renameButton.setLayoutData(renameButtonData);

        deleteButton = new Button(buttonComposite, SWT.PUSH);
        deleteButton.setEnabled(false);
        deleteButton.setText(Messages.getString("ProfileManagerDialog.button.delete"));
        deleteButton.addSelectionListener(SelectionListener.widgetSelectedAdapter((event) -> {
            this.getSelectedProfile().ifPresent(
                profile -> {
                    // Ask before deleting the selected profile
                    final MessageBox messageBox = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                    // The profile name is passed as the first MessageFormat argument into the
                    // localized question.
                    messageBox.setMessage(java.text.MessageFormat.format(Messages.getString("Exifsorter.messageBox.deleteProfile"), profile.getProfileName()));
                    messageBox.setText(AppConstants.APP_NAME + " " + AppConstants.VERSION_NAME);

                    // Only an explicit Yes removes the profile from the manager; No or closing the
                    // box leaves the list as it was.
                    if (messageBox.open() == SWT.YES) {
                        this.context.removeProfile(profile);
                        this.refreshProfiles();
                    }
                }
            );
        }));

        final GridData deleteButtonData = new GridData();
        deleteButtonData.horizontalAlignment = SWT.FILL;
        deleteButtonData.minimumWidth = tableColumnDefaultWidth;
        deleteButtonData.widthHint = tableColumnDefaultWidth;
        deleteButton.setLayoutData(deleteButtonData);

        defaultButton = new Button(buttonComposite, SWT.PUSH);
        defaultButton.setEnabled(false);
        defaultButton.setText(Messages.getString("ProfileManagerDialog.button.default"));
        defaultButton.addSelectionListener(SelectionListener.widgetSelectedAdapter((event) -> {
            this.getSelectedProfile().ifPresent(
                profile -> {
                    // Passes the chosen profile to the manager's setActive and redraws, so the
                    // default column shows whatever the manager reports afterwards.
                    this.context.setActive(profile);
                    this.refreshProfiles();
                }
            );
        }));

        final GridData defaultButtonData = new GridData();
        defaultButtonData.horizontalAlignment = SWT.FILL;
        defaultButtonData.minimumWidth = tableColumnDefaultWidth;
        defaultButtonData.widthHint = tableColumnDefaultWidth;
        defaultButton.setLayoutData(defaultButtonData);

        final GridData separatorData = new GridData();
        separatorData.horizontalAlignment = SWT.FILL;
        // Horizontal separator line below the table and buttons.
        final Label label = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
        label.setLayoutData(separatorData);

        // Fills the table only after the columns and all three buttons exist, since the selection
        // listener writes to the button fields.
        refreshProfiles();

        return area;
    }

    /**
     * Empty when nothing is selected, because getFirstElement returns null for an empty selection.
     * The cast relies on every row being a Profile, as supplied by refreshProfiles.
     */
    private Optional<Profile> getSelectedProfile() {
        return Optional.ofNullable(this.profileViewer.getStructuredSelection())
            .map(IStructuredSelection::getFirstElement)
            .map(Profile.class::cast);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(Messages.getString("ProfileManagerDialog.title"));
        newShell.setImage(imageRegistry.getImage(ImageKey.PROFILE_MANAGER));

        UiUtils.centerShell(getParentShell(), newShell);
    }

    @Override
    protected void okPressed() {
        // Notifications are resumed before saving. If save throws ProcessingException, the error
        // is shown and the dialog stays open, since super.okPressed is reached only on success.
        try {
            this.context.resumeNotifications();
            this.context.save();
            super.okPressed();
        } catch (ProcessingException e) {
            logger.error(e.getMessage(), e);
            UiUtils.showException(getShell(), e);
        }
    }

    @Override
    protected void cancelPressed() {
        // Reload the stored profiles to discard changes made in this dialog
        try {
            context.load();
        } catch (ProcessingException e) {
            // A failed reload is logged and shown, but the cancel still goes on to close the
            // dialog.
            logger.error(e.getMessage(), e);
            UiUtils.showException(getShell(), e);
        }

        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);

        super.cancelPressed();
    }

    /**
     * Called after every change made through the buttons, so the table always shows the manager's
     * current profiles in sorted order.
     */
    private void refreshProfiles() {
        profileViewer.setInput(this.context.getSortedProfiles());
    }
}

/*
 * Builds and runs the main SWT window, where the user picks a profile of settings, loads image
 * files into a table, and then copies, moves or renames them. The constructor builds the menu bar,
 * toolbar, side panel, file table and status bar, applies a profile, and then runs the event loop
 * until the shell is disposed. Widget listeners write their values into the current Profile held
 * by a ProfileHistory and call updateUi. updateUi recomputes target paths for every loaded file on
 * a background thread, then refreshes the table and runs validateUiThen on the UI thread.
 * Validation enables or disables controls, reports a missing target folder, and passes any error
 * to a callback; the profile, file and processing actions post their status messages from that
 * callback only when validation passed. The files list is shared by the table, sorting, export,
 * removal and processing actions.
 */
package am.amok.exifsorter.ui.columns.table;

import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.comparator.MetadataComparator;
import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.ImageRename;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.ProfileHistory;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.SettingsTypes.SortKey;
import am.amok.exifsorter.rename.PathCalculator;
import am.amok.exifsorter.metadata.Exporter;
import am.amok.exifsorter.metadata.UpdateChecker;
import am.amok.exifsorter.dialog.AboutDialog;
import am.amok.exifsorter.dialog.ColumnManagementDialog;
import am.amok.exifsorter.dialog.ErrorListDialog;
import am.amok.exifsorter.dialog.ImageViewerDialog;
import am.amok.exifsorter.dialog.OptionsDialog;
import am.amok.exifsorter.dialog.ProfileManagerDialog;
import am.amok.exifsorter.dialog.ProfileNameValidator;
import am.amok.exifsorter.dialog.TextInputDialog;
import am.amok.exifsorter.dialog.VariablePicker;
import am.amok.exifsorter.resources.Messages;
import am.amok.exifsorter.ui.listener.CharacterWhitelistFilter;
import am.amok.exifsorter.ui.listener.DelayedModifyListener;
import am.amok.exifsorter.ui.listener.StyleHighlighter;
import am.amok.exifsorter.ui.listener.VariableInsertListener;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.ImageUtils;
import am.amok.exifsorter.image.UiUtils;
import am.amok.exifsorter.ui.viewer.ModeSelectionListener;
import am.amok.exifsorter.ui.viewer.ViewerHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MainWindow {

    private static final Logger logger = LogManager.getLogger(MainWindow.class);

    /**
     * Check box for the date offset. Its state goes into the profile, and validateUiThen enables
     * the six offset spinners from the profile's change-date flag.
     */
    private Button                   dateChangeButton;
    /**
     * Check box for the profile's always-count flag, in the existing-files panel beside the
     * separator and digit count.
     */
    private Button                   alwaysCountButton;
    /**
     * Opens a directory chooser for the destination folder. It is enabled only in copy and move
     * mode, and its icon switches to a disabled variant in rename mode.
     */
    private Button                   browseTargetButton;
    /**
     * Opens a text dialog for the subfolder pattern. It is enabled together with the target field,
     * so only in copy and move mode.
     */
    private Button                   subfolderEditButton;
    /**
     * Opens the variable picker for the subfolder field. Like the edit button, it is enabled only
     * in copy and move mode.
     */
    private Button                   subfolderVariableButton;
    /**
     * Check boxes that only store their flags in the profile. They take effect on the next scan or
     * load, not on files already in the table.
     */
    private Button                   searchSubdirsButton;
    private Button                   sidecarButton;
    /**
     * Starts processFiles. validateUiThen enables it only when files are loaded and a file pattern
     * is set, and in copy and move mode also needs a destination folder.
     */
    private Button                   sortButton;
    /**
     * Radio buttons for copy, move and rename. validateUiThen reads these buttons, not the
     * profile, to decide which controls apply and whether sorting is allowed.
     */
    private Button                   copyButton;
    private Button                   moveButton;
    private Button                   renameButton;
    /**
     * Check box for the profile's start-with-zero flag in the existing-files panel.
     */
    private Button                   startWithZeroButton;
    /**
     * Toolbar items whose enabled state validateUiThen keeps in step with the profile. Delete
     * needs the current profile to be in the manager's list; save also needs unsaved changes.
     */
    private ToolItem                 deleteProfileItem;
    private ToolItem                 saveProfileItem;

    // true while the columns dialog is open
    boolean                          columnsDialogOpen;
    /**
     * One spinner per unit of the date offset. Each writes its value into the profile through a
     * SpinnerSelectionListener and is enabled only while the profile's change-date flag is set.
     */
    private Spinner                  yearsSpinner;
    private Spinner                  monthsSpinner;
    private Spinner                  daysSpinner;
    private Spinner                  hoursSpinner;
    private Spinner                  minutesSpinner;
    private Spinner                  secondsSpinner;

    /**
     * Profile manager from getDefaultInstance. It supplies the saved profiles, the column
     * selection and the configuration, and calls updateProfileList through the listener added in
     * the constructor.
     */
    final ProfileManager appContext;

    private final Display                            display;

    /**
     * Status bar label. Its data slot holds the text that was showing when a validation error
     * appeared, so setStatusMessage can put that text back once the error clears.
     */
    private CLabel                                   statusLabel;
    /**
     * Shows the thumbnail of the first selected file, or a not-available text. The image is
     * created by showThumbnail and disposed when it is replaced or when the shell is disposed.
     */
    private Label                                    thumbnailLabel;
    final Shell                                      shell;
    /**
     * Thumbnail bounds and button width, scaled once in the constructor from base sizes of 160 by
     * 120 and 110.
     */
    private final int                                thumbnailHeight;
    private final int                                thumbnailWidth;
    private final int                                buttonWidth;

    /**
     * Number of counter digits, from the SWT default minimum of 0 up to the maximum of 5 set in
     * createExistingFilesPanel.
     */
    private Spinner                                  digitsSpinner;

    /**
     * Read-only display of the destination folder. It changes only through the browse dialog or
     * when a profile is applied.
     */
    private Text                                     targetText;
    /**
     * Pattern editors. Typed text reaches the profile after a delay through the two bindings
     * below, and variables can be inserted by key or from the picker.
     */
    private StyledText                               subfolderText;
    private StyledText                               filenameText;
    /**
     * Kept as a field, unlike the filename highlighter, because validateUiThen switches it on and
     * off together with the subfolder field.
     */
    private StyleHighlighter                         subfolderHighlighter  = new StyleHighlighter(true);
    /**
     * Holds the current profile and its last saved state. hasChanges drives the save item,
     * revertToSaved backs the reset menu entry, and saveCurrent is called after saving.
     */
    private final ProfileHistory                     profileHolder         = new ProfileHistory();
    /**
     * Files shown in the table, in table order. sortByColumn sorts it in place and the viewer
     * takes it as input, so changes show after refreshFileTable. The remove-all action replaces it
     * with a new list.
     */
    private       List<ImageFile>                    files                 = new ArrayList<>();
    /**
     * Takes an optional validation callback. It recomputes target paths on the calling thread,
     * then refreshes the table and validates on the UI thread. requestUiUpdate always calls it
     * from a pooled background thread.
     */
    private final Consumer<Consumer<String>>         uiUpdater;
    final Color                                      disabledBackground;
    /**
     * One shared listener attached to the move event of every table column in addColumn.
     */
    private final ColumnOrderListener                columnHeaderListener;
    /**
     * Selection callbacks for the profile combo, the separator combo and the file table.
     * Programmatic changes to these viewers are wrapped in runWithoutEvents of the matching
     * helper.
     */
    private final ViewerHelper                       profileSelectionHelper;
    private final ViewerHelper                       separatorSelectionHelper;
    // callback on selection change - shows thumbnail of first selected file
    private final ViewerHelper                       fileSelectionHelper;
    /**
     * Modify listeners that write the pattern text into the profile and then call updateUi.
     * applyProfileToUi sets the text inside their runSuppressed when it loads a profile.
     */
    private       DelayedModifyListener              subfolderBinding;
    private       DelayedModifyListener              filenameBinding;
    private final IconRegistry iconRegistry;

    //--- FILE GROUP ---
    TableViewer fileTableViewer;

    private ComboViewer       profileCombo;
    /**
     * Error marker beside the target field. validateUiThen shows it when copy or move mode has no
     * destination folder.
     */
    private ControlDecoration targetDecoration;
    private ComboViewer       separatorCombo;

    public MainWindow(final Display display) {
        this.display = display;
        shell = new Shell(display);
        // The zoom is taken from the shell's monitor before the scaled thumbnail and button sizes
        // below are computed.
        UiUtils.setZoom(shell.getMonitor().getZoom());
        appContext = ProfileManager.getDefaultInstance();
        disabledBackground = display.getSystemColor(SWT.COLOR_RED);
        thumbnailHeight = UiUtils.scale(120);
        thumbnailWidth = UiUtils.scale(160);
        buttonWidth = UiUtils.scale(110);
        iconRegistry = IconRegistry.getInstance();

        // save Settings on exit
        shell.addShellListener(ShellListener.shellClosedAdapter(event -> saveSettings()));
        // Releases the thumbnail image this window created once the shell is disposed.
        shell.addDisposeListener(event -> disposeThumbnail());
        columnHeaderListener = new ColumnOrderListener(this);

        // A user choice in the profile combo makes that profile current and applies it to every
        // control. An empty selection is ignored.
        profileSelectionHelper = ViewerHelper.of(event -> {
            logger.debug("Profile selection changed");
            final IStructuredSelection selection = event.getStructuredSelection();
            if (selection.isEmpty()) {
                return;
            }

            final Profile profile = (Profile) selection.getFirstElement();
            profileHolder.setCurrent(profile);
            reloadProfile();
        });

        // Stores the chosen separator in the profile and requests a UI update, so the target paths
        // are recomputed with it.
        separatorSelectionHelper = ViewerHelper.of(event -> {
            final IStructuredSelection selection = event.getStructuredSelection();
            if (selection.isEmpty()) {
                return;
            }

            final SortKey separator = (SortKey) selection.getFirstElement();
            currentProfile().ifPresent(profile -> profile.setSeparator(separator));
            updateUi();
        });

        fileSelectionHelper = ViewerHelper.of(event -> showThumbnail(getFirstSelectedFile().orElse(null)));

        // With loadDefault off, the active profile is ignored and a fresh default profile is used.
        // With it on, the active profile is used if one exists, otherwise the default.
        final boolean loadDefault = appContext.getConfig().isLoadDefaultProfile();
        final Profile profile = appContext.findActive().filter(p -> loadDefault).orElseGet(Profile::createDefault);
        profileHolder.setCurrent(profile);
        // updateImagePaths runs on whatever thread calls this, normally a pooled thread from
        // requestUiUpdate. Only the table refresh and validation move to the UI thread, because
        // they touch widgets.
        uiUpdater = (Consumer<String> consumer) -> {
            logger.debug("Updating UI");
            updateImagePaths();
            UiUtils.runOnUiThread(() -> {
                fileTableViewer.refresh();
                validateUiThen(consumer);
            });
        };

        // Order matters here. The widgets must exist before reloadProfile fills them, and
        // uiUpdater must already be set, because applying a profile requests a UI update.
        createMenuBar();
        initWindow();
        // Later changes to the manager's profile list refresh the combo contents while keeping its
        // selection.
        appContext.addListener(this::updateProfileList);
        reloadProfile();
        // select profile programmatically
        if (loadDefault && currentProfile().map(Profile::isDefaultProfile).orElse(false)) {
            selectCurrentProfile();
        }
        // Standard SWT event loop. The constructor does not return until the shell is disposed, so
        // everything after construction happens in event handlers.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * update controls according to state of profile
     */
    protected void validateUi() {
        validateUiThen(null);
    }

    /**
     * update according to current state of the other controls. Afterwards, call the consumer.
     *
     * @param consumer receives the validation error or null
     */
    protected void validateUiThen(final Consumer<String> consumer) {
        logger.debug("Validating the UI");
        // These defaults cover the case where no mode button is selected: every target control
        // stays disabled, sorting is off and there is no error.
        String invalidTarget = null;
        Color targetBackground = null;
        boolean sortEnabled = false;
        boolean targetFolderRequired = false;
        boolean targetEnabled = false;
        boolean targetPathEnabled = false;
        Image subfolderEditImage = iconRegistry.getImage(ImageKey.TEXT_EDIT);
        Image targetBrowseImage = iconRegistry.getImage(ImageKey.ADD_FOLDER);

        // isDestinationSet is true only when a current profile exists and its destination folder
        // is not null. The file pattern counts as missing when there is no profile or the pattern
        // is empty.
        final boolean isDestinationSet = currentProfile().map(Profile::getDestinationFolder).isPresent();
        final String filenameCombination = currentProfile().map(Profile::getFilePattern).orElse("");
        // Copy and move share the same rules. Example: copy mode, three files, a pattern set and
        // no destination gives sortEnabled false, a visible decoration, and the missing-target
        // message sent both to the status bar and to the consumer.
        if (copyButton.getSelection()) {
            targetEnabled = true;
            targetPathEnabled = true;
            targetBackground = filenameText.getBackground();
            targetFolderRequired = true;
            sortEnabled = !files.isEmpty() && isDestinationSet && !filenameCombination.isEmpty();

        } else if (moveButton.getSelection()) {
            targetEnabled = true;
            targetPathEnabled = true;
            targetBackground = targetText.getBackground();
            targetFolderRequired = true;
            sortEnabled = !files.isEmpty() && isDestinationSet && !filenameCombination.isEmpty();

        } else if (renameButton.getSelection()) {
            // Rename leaves files in place. So the target field, browse button and subfolder
            // controls stay disabled, their icons switch to the disabled variants, and sorting
            // needs only files and a pattern.
            targetBackground = targetText.getBackground();
            subfolderEditImage = iconRegistry.getImage(ImageKey.TEXT_EDIT_DISABLED);
            targetBrowseImage = iconRegistry.getImage(ImageKey.ADD_FOLDER_DISABLED);
            sortEnabled = !files.isEmpty() && !filenameCombination.isEmpty();
        }

        // Only copy and move can raise this error. In rename mode the decoration is always hidden.
        if (targetFolderRequired && !isDestinationSet) {
            invalidTarget = Messages.get("Exifsorter.status.noTargetDirectorySelected");
            targetDecoration.show();

        } else {
            targetDecoration.hide();
        }

        browseTargetButton.setImage(targetBrowseImage);
        targetText.setEnabled(targetEnabled);
        subfolderVariableButton.setEnabled(targetEnabled);
        subfolderEditButton.setEnabled(targetEnabled);
        subfolderEditButton.setImage(subfolderEditImage);
        subfolderText.setEnabled(targetPathEnabled);
        subfolderText.setBackground(targetBackground);
        subfolderHighlighter.setEnabled(targetPathEnabled);
        browseTargetButton.setEnabled(targetFolderRequired);
        sortButton.setEnabled(sortEnabled);// enable sorting
        // The spinners follow the profile's flag, not the check box, so they stay disabled while
        // no profile is loaded.
        final boolean datechange = currentProfile().map(Profile::isChangeDate).orElse(false);
        daysSpinner.setEnabled(datechange);
        monthsSpinner.setEnabled(datechange);
        yearsSpinner.setEnabled(datechange);
        hoursSpinner.setEnabled(datechange);
        minutesSpinner.setEnabled(datechange);
        secondsSpinner.setEnabled(datechange);

        // The thumbnail is rebuilt on every validation, and the previous image is disposed first.
        showThumbnail(getFirstSelectedFile().orElse(null));
        // A profile counts as saved when the manager's list contains it. A profile that exists
        // only in memory can be neither saved over nor deleted from the toolbar.
        final boolean isSavedProfile = currentProfile().filter(appContext.getProfileList()::contains).isPresent();
        saveProfileItem.setEnabled(profileHolder.hasChanges() && isSavedProfile);
        deleteProfileItem.setEnabled(isSavedProfile);
        // showError runs before the consumer. With no error, it puts back the text kept when an
        // earlier error appeared, and the consumer's own status message then replaces that text.
        showError(invalidTarget);

        // The consumer gets null when the UI is valid, and the error text otherwise.
        if (consumer != null) {
            consumer.accept(invalidTarget);
        }
    }

    /**
     * add components to left side panel in main window
     *
     * @param parent composite
     * @return panel
     */
    private Composite createSidePanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 2;
        layout.marginWidth = 2;
        layout.verticalSpacing = 0;
        panel.setLayout(layout);
        // Width hint and minimum width are both a scaled 400, so the side panel keeps that width
        // while the sash allows it.
        final int panelWidth = UiUtils.scale(400);
        final GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        gridData.widthHint = panelWidth;
        gridData.minimumWidth = panelWidth;
        panel.setLayoutData(gridData);
        // The groups stack top to bottom in this call order, and the expand bar below them takes
        // the remaining height.
        createSortMethodGroup(panel);
        createFilenameGroup(panel);
        createDirectoryGroup(panel);
        createTargetGroup(panel);
        createThumbnailGroup(panel);

        final ExpandBar expandBar = new ExpandBar(panel, SWT.V_SCROLL);
        expandBar.setBackground(expandBar.getParent().getBackground());
        // GTK lays the items out again only when the bar gets a new size
        final Runnable relayout = () -> UiUtils.runOnUiThread(() -> {
            final Point size = expandBar.getSize();
            expandBar.setSize(size.x, size.y - 1);
            expandBar.setSize(size);
        });
        // When an item expands, every item of the bar is set to collapsed and the bar is laid out
        // again. Collapsing only triggers the relayout.
        final ExpandListener listener = ExpandListener.itemExpandedAdapter(event -> {
            Arrays.stream(((ExpandBar) event.widget).getItems()).forEach(expandItem -> expandItem.setExpanded(false));
            relayout.run();
        });
        expandBar.addExpandListener(listener);
        expandBar.addExpandListener(ExpandListener.itemCollapsedAdapter(event -> relayout.run()));
        final GridData expandBarLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        expandBarLayoutData.minimumHeight = UiUtils.scale(200);
        expandBarLayoutData.minimumWidth = UiUtils.scale(230);
        expandBar.setLayoutData(expandBarLayoutData);

        // Each item's height is the preferred height of its content, so the content is fully
        // visible when expanded.
        final Composite sourceSubgroup = createSubdirectoryPanel(expandBar);
        final ExpandItem sourceItem = new ExpandItem(expandBar, SWT.V_SCROLL);
        sourceItem.setText(Messages.get("Exifsorter.group.filesDirectories"));
        sourceItem.setControl(sourceSubgroup);
        sourceItem.setHeight(sourceSubgroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

        final Composite fileSubgroup = createExistingFilesPanel(expandBar);
        final ExpandItem fileItem = new ExpandItem(expandBar, SWT.NONE);
        fileItem.setText(Messages.get("Exifsorter.group.existingFiles"));
        fileItem.setControl(fileSubgroup);
        fileItem.setHeight(fileSubgroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

        final Composite dateSubgroup = createDateOffsetPanel(expandBar);
        final ExpandItem dateItem = new ExpandItem(expandBar, SWT.NONE);
        dateItem.setText(Messages.get("Exifsorter.group.date"));
        dateItem.setControl(dateSubgroup);
        dateItem.setHeight(dateSubgroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        return panel;
    }

    /**
     * add the right side of the window: the table and buttons underneath
     *
     * @param parent the composite to populate
     */
    private void createRightPanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 2;
        layout.marginWidth = 2;
        panel.setLayout(layout);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // rebuildColumns needs the viewer that createFileTable makes. The file group spans both
        // grid columns, and the sort and add buttons then fill the two cells of the next row.
        createFileTable(panel);
        rebuildColumns();
        createSortButton(panel);
        createAddButtons(panel);
    }

    /**
     * create the status bar panel
     *
     * @param parent the parent composite
     */
    private void createStatusPanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 2;
        panel.setLayout(layout);
        // Spans both columns of the shell's two-column grid, below the sash form, and grabs the
        // full width.
        panel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).create());
        statusLabel = new CLabel(panel, SWT.NONE);
        statusLabel.setText("");
        // The label fills the row's width with a scaled height hint of 18.
        statusLabel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(SWT.DEFAULT, UiUtils.scale(18)).create());
    }

    private Composite createDateOffsetPanel(final Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        // Four columns hold two spinner-and-label pairs per row. The creation order therefore sets
        // the grid: years and hours on the first row, months and minutes on the second, days and
        // seconds on the third.
        panel.setLayout(GridLayoutFactory.swtDefaults().numColumns(4).margins(UiUtils.scale(2), UiUtils.scale(2)).create());
        panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        GridData data = new GridData();
        data.horizontalSpan = 4;
        dateChangeButton = new Button(panel, SWT.CHECK);
        dateChangeButton.setText(Messages.get("Exifsorter.button.changeDate.text"));
        dateChangeButton.setLayoutData(data);
        // The check box spans the whole row. Toggling it stores the flag and requests an update,
        // and validateUiThen then enables or disables all six spinners.
        dateChangeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            Button source = (Button) event.widget;
            currentProfile().ifPresent(profile -> profile.setChangeDate(source.getSelection()));
            updateUi();
        }));

        //--- YEARS
        yearsSpinner = new Spinner(panel, SWT.BORDER);
        // Allows plus or minus 50 years. The other spinners allow 24 hours, 12 months, 60 minutes,
        // 60 days and 60 seconds in either direction.
        yearsSpinner.setMinimum(-50);
        yearsSpinner.setMaximum(50);
        yearsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The listener receives this window and the profile setter for its unit, so every spinner
        // shares one listener class.
        yearsSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setYears));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.years"));

        //--- HOURS
        hoursSpinner = new Spinner(panel, SWT.BORDER);
        hoursSpinner.setMinimum(-24);
        hoursSpinner.setMaximum(24);
        hoursSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        hoursSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setHours));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.hours"));

        //--- MONTHS
        monthsSpinner = new Spinner(panel, SWT.BORDER);
        monthsSpinner.setMinimum(-12);
        monthsSpinner.setMaximum(12);
        monthsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        monthsSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setMonths));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.months"));

        //--- MINUTES
        minutesSpinner = new Spinner(panel, SWT.BORDER);
        minutesSpinner.setMinimum(-60);
        minutesSpinner.setMaximum(60);
        minutesSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        minutesSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setMinutes));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.minutes"));

        //--- DAYS
        daysSpinner = new Spinner(panel, SWT.BORDER);
        daysSpinner.setMinimum(-60);
        daysSpinner.setMaximum(60);
        daysSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        daysSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setDays));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.days"));

        //--- SECONDS
        secondsSpinner = new Spinner(panel, SWT.BORDER);
        secondsSpinner.setMinimum(-60);
        secondsSpinner.setMaximum(60);
        secondsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        secondsSpinner.addSelectionListener(new SpinnerSelectionListener(this, Profile::setSeconds));
        new Label(panel, SWT.NONE).setText(Messages.get("Exifsorter.label.seconds"));
        return panel;
    }

    /**
     * Build the widgets for the target directory group.
     *
     * @param parent composite
     * @return the Group that holds all the controls
     */
    private Group createTargetGroup(final Composite parent) {
        final Group div = new Group(parent, SWT.NONE);
        div.setText(Messages.get("Exifsorter.group.targetDirectory"));
        div.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 2).create());
        div.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        //--- THE TEXT FIELD ---
        targetText = new Text(div, SWT.BORDER);
        // Not editable by typing. The folder is set through the browse dialog, which updates the
        // profile and this field together.
        targetText.setEditable(false);
        targetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // create the validation decoration, hidden until validation fails
        targetDecoration = new ControlDecoration(targetText, SWT.LEFT | SWT.TOP);
        targetDecoration.setDescriptionText(Messages.get("Exifsorter.controlDecoration.noTargetDirectorySelected"));
        targetDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
        targetDecoration.hide();

        //--- THE BUTTON ---
        browseTargetButton = new Button(div, SWT.PUSH | SWT.FLAT);
        browseTargetButton.setImage(iconRegistry.getImage(ImageKey.DESTINATION_FOLDER));
        browseTargetButton.setToolTipText(Messages.get("Exifsorter.button.selectTargetDirectory.toolTip"));
        browseTargetButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final DirectoryDialog fileDialog = new DirectoryDialog(shell);
            // The dialog starts in the current destination only if that path is still an existing
            // directory. If the user cancels, open returns null and nothing changes.
            currentProfile().map(Profile::getDestinationFolder)//
                    .filter(Files::isDirectory)//
                    .ifPresent(path -> fileDialog.setFilterPath(path.toAbsolutePath().toString()));

            fileDialog.setText(Messages.get("Exifsorter.dialog.select.TargetDirectory.text"));
            fileDialog.setMessage(Messages.get("Exifsorter.dialog.selectTargetDirectory.message"));
            final String selectedTarget = fileDialog.open();
            if (selectedTarget != null) {
                // The profile is updated first, then the field, then a UI update recomputes the
                // target paths and revalidates.
                currentProfile().ifPresent(profile -> profile.setDestinationFolder(Paths.get(selectedTarget)));
                targetText.setText(selectedTarget);
                updateUi();
            }
        }));

        return div;
    }

    /**
     * build the subgroup for the handling of existing files.
     *
     * @param parent the parent composite
     * @return the panel
     */
    private Composite createExistingFilesPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(UiUtils.scale(2), UiUtils.scale(2)).create());
        panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        separatorCombo = new ComboViewer(panel, SWT.READ_ONLY);
        separatorCombo.setContentProvider(ArrayContentProvider.getInstance());
        separatorCombo.addSelectionChangedListener(separatorSelectionHelper);
        separatorCombo.setLabelProvider(new NameLabelProvider(this));
        // The input is every SortKey value. It is set inside runWithoutEvents of the separator
        // helper registered as listener a few lines above.
        separatorSelectionHelper.runWithoutEvents(() -> separatorCombo.setInput(SortKey.values()));
        Label label = new Label(panel, SWT.NONE);
        label.setText(Messages.get("Exifsorter.label.separator"));

        digitsSpinner = new Spinner(panel, SWT.BORDER);
        digitsSpinner.setMaximum(5);
        // Each change of the digit count is stored in the profile and triggers a path update.
        digitsSpinner.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            currentProfile().ifPresent(profile -> profile.setNumberOfDigits(digitsSpinner.getSelection()));
            updateUi();
        }));
        digitsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        label = new Label(panel, SWT.NONE);
        label.setText(Messages.get("Exifsorter.label.numberOfDigits"));

        alwaysCountButton = new Button(panel, SWT.CHECK);
        alwaysCountButton.setText(Messages.get("Exifsorter.button.alwaysCount.text"));
        // Like the other check boxes in this panel, this one stores its flag and requests a UI
        // update, so the target paths reflect it.
        alwaysCountButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            currentProfile().ifPresent(profile -> profile.setAlwaysCount(alwaysCountButton.getSelection()));
            updateUi();
        }));
        GridData data = new GridData();
        data.horizontalSpan = 2;
        alwaysCountButton.setLayoutData(data);

        startWithZeroButton = new Button(panel, SWT.CHECK);
        startWithZeroButton.setText(Messages.get("Exifsorter.button.startWithZero.text"));
        startWithZeroButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            currentProfile().ifPresent(profile -> profile.setStartWithZero(startWithZeroButton.getSelection()));
            updateUi();
        }));
        data = new GridData();
        data.horizontalSpan = 2;
        startWithZeroButton.setLayoutData(data);

        return panel;
    }

    /**
     * build the subgroup in the "Source" for subdirectory settings
     *
     * @param parent the parent composite
     * @return the panel
     */
    private Composite createSubdirectoryPanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        panel.setLayout(layout);
        final GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        panel.setLayoutData(data);

        //--- INCLUDE SUBFOLDERS ---
        searchSubdirsButton = new Button(panel, SWT.CHECK);
        searchSubdirsButton.setText(Messages.get("Exifsorter.button.searchSubdirectories.text"));
        // These two check boxes request no UI update. Subfolder search is read in scanPath and
        // sidecar handling in addFiles, so they only affect the next load.
        searchSubdirsButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> currentProfile().ifPresent(profile -> profile.setSearchSubdirectories(
                searchSubdirsButton.getSelection()))));

        //--- SIDECAR FILES ---
        sidecarButton = new Button(panel, SWT.CHECK);
        sidecarButton.setText(Messages.get("Exifsorter.button.processSidecarFiles.text"));
        sidecarButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                event -> currentProfile().ifPresent(profile -> profile.setProcessSidecarFiles(sidecarButton.getSelection()))));
        return panel;
    }

    /**
     * retrieves the first file selected in the table
     *
     * @return optional selected file
     */
    private Optional<ImageFile> getFirstSelectedFile() {
        // Empty when nothing is selected or when the first element is not an ImageFile.
        return Optional.ofNullable(fileTableViewer.getStructuredSelection().getFirstElement())//
                .filter(ImageFile.class::isInstance).map(ImageFile.class::cast);
    }

    /**
     * Build the widgets for the Sort method group.
     *
     * @param parent composite
     * @return the Group that holds all the controls
     */
    private Group createSortMethodGroup(final Composite parent) {
        final Group div = new Group(parent, SWT.NONE);
        div.setText(Messages.get("Exifsorter.group.sortMethod"));
        div.setLayout(new GridLayout());
        div.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        final Composite panel = new Composite(div, SWT.NONE);
        panel.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).create());
        panel.setLayoutData(new GridData(SWT.LEFT, SWT.BEGINNING, true, false));
        //--- RADIO BUTTON 1 ---
        copyButton = new Button(panel, SWT.RADIO);
        copyButton.setText(Messages.get("Exifsorter.button.copy.text"));
        // Copy starts selected, and applyProfileToUi later sets all three buttons from the
        // profile's mode. Each ModeSelectionListener gets this window and the mode its button
        // stands for.
        copyButton.setSelection(true);
        copyButton.addSelectionListener(new ModeSelectionListener(this, OperationMode.COPY));
        //--- RADIO BUTTON 2 ---
        moveButton = new Button(panel, SWT.RADIO);
        moveButton.setText(Messages.get("Exifsorter.button.move.text"));
        moveButton.addSelectionListener(new ModeSelectionListener(this, OperationMode.MOVE));
        //--- RADIO BUTTON 3 ---
        renameButton = new Button(panel, SWT.RADIO);
        renameButton.setText(Messages.get("Exifsorter.button.rename.text"));
        renameButton.addSelectionListener(new ModeSelectionListener(this, OperationMode.RENAME));

        return div;
    }

    /**
     * Build the widgets for the subfolder group.
     *
     * @param parent the parent to add to
     * @return the panel
     */
    private Group createDirectoryGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(Messages.get("Exifsorter.group.directory"));
        group.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).margins(10, 2).create());

        group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        subfolderText = new StyledText(group, SWT.SINGLE | SWT.BORDER);
        subfolderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Edits reach the profile through a DelayedModifyListener. It runs a DeferredRunnable that
        // sets the subfolder pattern on the profile held by profileHolder and then calls updateUi.
        subfolderBinding = new DelayedModifyListener(new DeferredRunnable(this, profileHolder, this::updateUi, p -> p.setSubfolderPattern(subfolderText.getText())));
        subfolderText.addModifyListener(subfolderBinding);
        subfolderText.addLineStyleListener(subfolderHighlighter);
        // The true flag marks the subfolder field for the insert listener, matching the
        // highlighter and the dialogs below. A CharacterWhitelistFilter also screens each key.
        subfolderText.addVerifyKeyListener(new VariableInsertListener(shell, true));
        subfolderText.addVerifyKeyListener(new CharacterWhitelistFilter());
        subfolderVariableButton = new Button(group, SWT.ARROW | SWT.DOWN | SWT.FLAT);
        subfolderVariableButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Button button = (Button) event.widget;
            // The point is taken one button height right of and below the button's corner, and the
            // picker is moved back up by that height. Example: a 24-pixel button at screen
            // position 100,200 puts the picker at 124,200.
            final Point location = button.toDisplay(button.getSize().y, button.getSize().y);
            final VariablePicker dialog = new VariablePicker(shell);
            dialog.setLocation(location.x, location.y - button.getSize().y);
            dialog.setShowAll(true);
            final String variable = dialog.open();
            // A closed picker returns null and the text is left as it is. Otherwise the variable
            // is inserted at the caret.
            if (variable != null) {
                subfolderText.insert(variable);
            }
        }));
        subfolderEditButton = new Button(group, SWT.FLAT);
        subfolderEditButton.setImage(iconRegistry.getImage(ImageKey.TEXT_EDIT));
        subfolderEditButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Button button = (Button) event.widget;
            // Unlike the picker, the edit dialog opens at the full offset, one button height right
            // of and below the button's corner.
            final Point location = button.toDisplay(button.getSize().y, button.getSize().y);
            final TextInputDialog dialog = new TextInputDialog(shell, true);
            dialog.setText(subfolderText.getText());
            dialog.setLocation(location.x, location.y);
            final String text = dialog.showAndGetText();
            // Setting the text fires the modify listener, so the profile receives the new pattern
            // after the binding's delay.
            if (text != null) {
                subfolderText.setText(text);
            }
        }));
        return group;
    }

    /**
     * Build the widgets for the filename group.
     *
     * @param parent the parent to add to
     * @return the panel
     */
    private Group createFilenameGroup(final Composite parent) {
        final Group group = new Group(parent, SWT.NONE);
        group.setText(Messages.get("Exifsorter.group.filename"));
        group.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).margins(10, 2).create());
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        group.setLayoutData(data);
        filenameText = new StyledText(group, SWT.SINGLE | SWT.BORDER);
        // Same binding as the subfolder field, but it writes the file pattern. The false flags
        // mark this as the filename field for the insert listener, highlighter and dialogs.
        filenameBinding = new DelayedModifyListener(new DeferredRunnable(this, profileHolder, this::updateUi, p -> p.setFilePattern(filenameText.getText())));
        filenameText.addModifyListener(filenameBinding);
        filenameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        filenameText.addVerifyKeyListener(new VariableInsertListener(shell, false));
        filenameText.addLineStyleListener(new StyleHighlighter(false));
        filenameText.addVerifyKeyListener(new CharacterWhitelistFilter());

        final Button button = new Button(group, SWT.ARROW | SWT.DOWN | SWT.FLAT);
        button.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Button bt = (Button) event.widget;
            // Same placement arithmetic as the subfolder picker. Here the picker is told not to
            // show all variables.
            final Point location = bt.toDisplay(bt.getSize().y, bt.getSize().y);
            final VariablePicker dialog = new VariablePicker(shell);
            dialog.setLocation(location.x, location.y - bt.getSize().y);
            dialog.setShowAll(false);
            final String variable = dialog.open();
            if (variable != null) {
                filenameText.insert(variable);
            }
        }));
        final Button editButton = new Button(group, SWT.FLAT);
        editButton.setImage(iconRegistry.getImage(ImageKey.TEXT_EDIT));
        editButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final Button bt = (Button) event.widget;
            final Point location = bt.toDisplay(bt.getSize().y, bt.getSize().y);
            final TextInputDialog dialog = new TextInputDialog(shell, false);
            dialog.setText(filenameText.getText());
            dialog.setLocation(location.x, location.y);
            final String text = dialog.showAndGetText();
            if (text != null) {
                filenameText.setText(text);
            }
        }));
        return group;
    }

    /**
     * Thumbnail area.
     * A label that contains a thumbnail image of the selected file.
     *
     * @param parent the parent to add to
     * @return Composite
     */
    private Group createThumbnailGroup(final Composite parent) {
        final Group group = new Group(parent, SWT.NONE);
        group.setText(Messages.get("Exifsorter.group.thumbnail"));
        group.setLayout(new GridLayout());
        final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // The height hint is the scaled thumbnail height plus 5, so the group does not resize as
        // thumbnails change.
        data.heightHint = thumbnailHeight + 5;
        group.setLayoutData(data);
        thumbnailLabel = new Label(group, SWT.NONE);
        // Clicking the thumbnail opens the viewer, the same as a double click in the table or the
        // View menu item.
        thumbnailLabel.addListener(SWT.MouseDown, event -> openImageViewer());
        thumbnailLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        return group;
    }

    private void openImageViewer() {
        // Only a sortable first selection opens the viewer. The whole files list is passed along
        // with that file.
        getFirstSelectedFile().filter(ImageFile::isSortable).ifPresent(file -> new ImageViewerDialog(shell, file, files));
    }

    /**
     * create the button underneath the table to start processing the files.
     *
     * @param parent the parent to add to
     */
    private void createSortButton(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        sortButton = new Button(composite, SWT.PUSH);
        sortButton.setText(Messages.get("Exifsorter.button.sort.text"));
        sortButton.setToolTipText(Messages.get("Exifsorter.button.sort.toolTip"));
        // button disabled until appropriate folders are selected and files added
        sortButton.setEnabled(false);
        // Enabled later by validateUiThen. A click runs processFiles on the current profile and
        // the files list.
        sortButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> processFiles()));
        sortButton.setLayoutData(GridDataFactory.swtDefaults().hint(buttonWidth, SWT.DEFAULT).minSize(buttonWidth, SWT.DEFAULT).create());
    }

    /**
     * create buttons underneath the table to add files and folders.
     *
     * @param parent the parent to add to
     */
    private void createAddButtons(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false));
        // One factory gives both buttons the same scaled width hint and minimum width.
        GridDataFactory factory = GridDataFactory.swtDefaults().hint(buttonWidth, SWT.DEFAULT).minSize(buttonWidth, SWT.DEFAULT);

        //--- ADD DIRECTORY ---
        Button addDirectoryButton = new Button(composite, SWT.PUSH);
        addDirectoryButton.setText(Messages.get("Exifsorter.button.directory.text"));
        addDirectoryButton.setToolTipText(Messages.get("Exifsorter.button.directory.toolTip"));
        addDirectoryButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addDirectory()));
        addDirectoryButton.setLayoutData(factory.create());

        //--- ADD FILES ---
        Button addFilesButton = new Button(composite, SWT.PUSH);
        addFilesButton.setText(Messages.get("Exifsorter.button.files.text"));
        addFilesButton.setToolTipText(Messages.get("Exifsorter.button.files.toolTip"));
        addFilesButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> addFilesFromDialog()));
        addFilesButton.setLayoutData(factory.create());
    }

    /**
     * create the file table
     *
     * @param parent the parent composite
     */
    private void createFileTable(final Composite parent) {
        //--- FILES GROUP ---
        final Group filesGroup = new Group(parent, SWT.NONE);
        filesGroup.setText(Messages.get("Exifsorter.group.filesToProcess"));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.horizontalSpan = 2;
        filesGroup.setLayoutData(data);
        filesGroup.setLayout(new GridLayout());

        //--- FILE TABLE ---
        fileTableViewer = new TableViewer(filesGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
        fileTableViewer.setContentProvider(ArrayContentProvider.getInstance());
        final Table table = fileTableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Accepts dropped files from the file system, registered for the move operation only.
        // FileDropListener handles the drop.
        final DropTarget dropTarget = new DropTarget(table, DND.DROP_MOVE);
        dropTarget.setTransfer(new Transfer[]{FileTransfer.getInstance()});
        dropTarget.addDropListener(new FileDropListener(this, this));

        // catch keystrokes for files table
        table.addListener(SWT.KeyDown, (final Event e) -> {
            // stateMask must equal CTRL exactly, so Ctrl+Shift+A is not handled. The selection
            // covers every loaded file and reveals it.
            if (e.keyCode == 'a' && e.stateMask == SWT.CTRL) {
                // CTRL+A
                fileTableViewer.setSelection(new StructuredSelection(files), true);
            } else if (e.keyCode == SWT.DEL) {
                // Delete removes the selected rows and moves the selection to a neighbouring row.
                removeSelectedFiles();
            }
        });
        fileTableViewer.addDoubleClickListener(event -> openImageViewer());
        fileTableViewer.addSelectionChangedListener(fileSelectionHelper);
        final Menu tableMenu = new Menu(shell, SWT.POP_UP);
        table.setMenu(tableMenu);
        // The menu content is built on demand. MenuHeaderClickListener gets one callback for the
        // columns item and one for the full context menu, and is hooked to both the menu's show
        // event and menu detection on the table.
        final MenuHeaderClickListener menuListener = new MenuHeaderClickListener(this, table, this::addColumnsMenuItem, this::createTableContextMenu);
        tableMenu.addListener(SWT.Show, menuListener);
        fileTableViewer.getTable().addMenuDetectListener(menuListener);
    }

    private void addColumnsMenuItem() {
        final MenuItem columnItem = new MenuItem(fileTableViewer.getTable().getMenu(), SWT.PUSH);
        columnItem.setImage(iconRegistry.getImage(ImageKey.CHANGE_COLUMNS));
        columnItem.setText(Messages.get("Exifsorter.table.menu.item.columns"));
        // Opens the same columns dialog as the toolbar and the View menu.
        columnItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openColumnsDialog()));
    }

    /**
     * adds all the menu items to the context menu of the file table.
     */
    private void createTableContextMenu() {
        final Table table = fileTableViewer.getTable();
        final Menu contextMenu = table.getMenu();

        //--- VIEW ---
        final MenuItem viewItem = new MenuItem(contextMenu, SWT.PUSH);
        viewItem.setText(Messages.get("Exifsorter.table.menu.item.view"));
        viewItem.setImage(iconRegistry.getImage(ImageKey.VIEW_IMAGE));
        viewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openImageViewer()));

        //--- EXPORT ---
        final Menu exportSubmenu = new Menu(shell, SWT.DROP_DOWN);
        final MenuItem exportItem = new MenuItem(contextMenu, SWT.CASCADE);
        exportItem.setText(Messages.get("Exifsorter.table.menu.item.export_selection"));
        exportItem.setImage(iconRegistry.getImage(ImageKey.EXPORT));
        exportItem.setMenu(exportSubmenu);

        //--- EXPORT XML ---
        MenuItem subitem = new MenuItem(exportSubmenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.table.menu.item.export.xml"));
        subitem.setImage(iconRegistry.getImage(ImageKey.FILE_XML));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            // XML export does nothing without a selection or when the dialog is cancelled.
            final List<ImageFile> selectedImages = getSelectedFiles();
            if (selectedImages.isEmpty()) {
                return;
            }
            //---- SETUP FILE DIALOG ---------------------------------------------------
            final FileDialog fileDialog = new FileDialog(shell, SWT.SAVE | SWT.MULTI);
            fileDialog.setText(Messages.get("Exifsorter.dialog.saveFile"));
            fileDialog.setFilterExtensions(new String[]{"*.xml"});
            fileDialog.setFileName("export.xml");
            final String result = fileDialog.open();
            if (result == null) {
                return;
            }
            //--- DIALOG SELECTED TARGET --------------------
            try {
                // The output path is built from the dialog's folder and file name, not from the
                // string that open returned.
                Exporter.exportXml(Paths.get(fileDialog.getFilterPath(), fileDialog.getFileName()), selectedImages);
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        }));

        //--- EXPORT CSV ---
        subitem = new MenuItem(exportSubmenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.table.menu.item.export.csv"));
        subitem.setImage(iconRegistry.getImage(ImageKey.FILE_TEXT));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> exportCsv()));
        //--- SEPARATOR ---
        new MenuItem(contextMenu, SWT.SEPARATOR);

        //--- REMOVE ---
        final MenuItem removeItem = new MenuItem(contextMenu, SWT.PUSH);
        removeItem.setImage(iconRegistry.getImage(ImageKey.DELETE));
        removeItem.setText(Messages.get("Exifsorter.table.menu.item.remove"));
        removeItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> removeSelectedFiles()));

        //--- REMOVE ALL ---
        final MenuItem removeAllItem = new MenuItem(contextMenu, SWT.PUSH);
        removeAllItem.setImage(iconRegistry.getImage(ImageKey.DELETE));
        removeAllItem.setText(Messages.get("Exifsorter.table.menu.item.removeAll"));
        // Replaces the whole list with an empty one, but only when some row is selected, then
        // refreshes and revalidates.
        removeAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (hasSelection()) {
                files = new ArrayList<>();
                refreshFileTable();
                validateUi();
            }
        }));

        //--- SEPARATOR ---
        new MenuItem(contextMenu, SWT.SEPARATOR);

        //--- REMOVE NON-SORTABLE ---
        final MenuItem removeNonSortableItem = new MenuItem(contextMenu, SWT.PUSH);
        removeNonSortableItem.setImage(iconRegistry.getImage(ImageKey.DELETE));
        removeNonSortableItem.setText(Messages.get("Exifsorter.table.menu.item.removeNonSortable"));
        removeNonSortableItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Removal of non-sortable files runs only with a selection, and it refreshes the table
            // and revalidates afterwards.
            if (hasSelection()) {
                removeNonSortable(true);
            }
        }));
        // enable the items according to the current table content and selection
        final int itemCount = table.getItemCount();
        final int selectionCount = table.getSelectionCount();
        boolean removeEnabled = false;
        boolean removeNonSortableEnabled = false;
        boolean exportEnabled = false;
        // Remove all is enabled only when the table has at least two rows. Example: a table with
        // one row gives false.
        boolean removeAllEnabled = itemCount > 1;

        // View needs the first selected file to be sortable, the same test openImageViewer
        // applies.
        boolean viewEnabled = getFirstSelectedFile().map(ImageFile::isSortable).orElse(false);

        // Remove, remove non-sortable and export each need at least one selected row.
        if (selectionCount > 0) {
            removeEnabled = true;
            removeNonSortableEnabled = true;
            exportEnabled = true;
        }

        removeNonSortableItem.setEnabled(removeNonSortableEnabled);
        removeItem.setEnabled(removeEnabled);
        removeAllItem.setEnabled(removeAllEnabled);
        viewItem.setEnabled(viewEnabled);
        exportItem.setEnabled(exportEnabled);
    }

    /**
     * The toolbar across the top of the main window
     */
    private void createToolBar() {
        final ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);

        final GridData data = new GridData();
        data.horizontalSpan = 2;
        toolBar.setLayoutData(data);

        //--- PROFILE LABEL ---
        ToolItem                 toolItem;
        // The label sits in a composite that is packed first, so the separator item hosting it can
        // be sized to the composite's width plus a scaled 5.
        final Composite labelComposite = new Composite(toolBar, SWT.NONE);
        labelComposite.setLayout(new GridLayout());
        Label label = new Label(labelComposite, SWT.NONE);
        label.setText(Messages.get("Exifsorter.label.profile") + ":");
        labelComposite.pack();
        toolItem = new ToolItem(toolBar, SWT.SEPARATOR);
        toolItem.setWidth(labelComposite.getSize().x + UiUtils.scale(5));
        toolItem.setControl(labelComposite);

        //--- PROFILE NAME ---
        profileCombo = new ComboViewer(toolBar, SWT.READ_ONLY);
        profileCombo.setContentProvider(ArrayContentProvider.getInstance());
        // Profiles are shown through TitleLabelProvider. A user choice reaches the profile
        // selection handler set up in the constructor.
        profileCombo.setLabelProvider(new TitleLabelProvider(this));
        profileCombo.addSelectionChangedListener(profileSelectionHelper);
        final Combo combo = profileCombo.getCombo();
        // The combo gets a scaled width of 150, and the separator item hosting it takes that same
        // width.
        combo.setSize(UiUtils.scale(150), combo.getSize().y);
        toolItem = new ToolItem(toolBar, SWT.SEPARATOR);
        toolItem.setWidth(combo.getSize().x);
        toolItem.setControl(combo);

        //--- SPACING ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        // A disabled item with a blank label serves as a gap before the profile actions.
        toolItem.setEnabled(false);
        toolItem.setText(" ");

        //--- SAVE AS (NEW) PROFILE ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(iconRegistry.getImage(ImageKey.SAVE_AS));
        toolItem.setToolTipText(Messages.get("Exifsorter.button.saveAsNewProfile.toolTip"));
        // Save-as copies the current settings into a new named profile. Any failure is logged and
        // shown instead of reaching SWT.
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            try {
                saveNewProfile();
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
                UiUtils.showException(shell, e);
            }
        }));

        //--- SAVE PROFILE ---
        saveProfileItem = new ToolItem(toolBar, SWT.PUSH);
        saveProfileItem.setImage(iconRegistry.getImage(ImageKey.SAVE));
        saveProfileItem.setToolTipText(Messages.get("Exifsorter.button.saveProfile.toolTip"));
        saveProfileItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> saveProfile()));

        //--- DELETE PROFILE ---
        deleteProfileItem = new ToolItem(toolBar, SWT.PUSH);
        deleteProfileItem.setImage(iconRegistry.getImage(ImageKey.DELETE));
        deleteProfileItem.setToolTipText(Messages.get("Exifsorter.button.deleteProfile.toolTip"));
        deleteProfileItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> confirmDeleteProfile()));

        //--- SEPARATOR ---
        new ToolItem(toolBar, SWT.SEPARATOR);

        //--- OPTIONS ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(iconRegistry.getImage(ImageKey.OPTIONS));
        toolItem.setToolTipText(Messages.get("Exifsorter.menu.options"));
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openOptions()));

        //--- PROFILE MANAGEMENT ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(iconRegistry.getImage(ImageKey.PROFILE_MANAGER));
        toolItem.setToolTipText(Messages.get("Exifsorter.menu.profileManager"));
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openProfileManager()));

        //--- CHOOSE COLUMNS ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(iconRegistry.getImage(ImageKey.CHANGE_COLUMNS));
        toolItem.setToolTipText(Messages.get("Exifsorter.menu.columns"));
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openColumnsDialog()));

        //--- SEPARATOR ---
        new ToolItem(toolBar, SWT.SEPARATOR);

        //--- ADD FILE ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setToolTipText(Messages.get("Exifsorter.menu.addFile"));
        toolItem.setImage(iconRegistry.getImage(ImageKey.ADD_FILE));
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> addFilesFromDialog()));

        //--- ADD DIRECTORY ---
        toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setToolTipText(Messages.get("Exifsorter.menu.addDirectory"));
        toolItem.setImage(iconRegistry.getImage(ImageKey.ADD_FOLDER));
        toolItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> addDirectory()));
    }

    private void confirmDeleteProfile() {
        // Nothing happens without a current profile. The profile is removed only when the user
        // answers Yes.
        currentProfile().ifPresent(profile -> {
            final MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
            messageBox.setMessage(MessageFormat.format(Messages.get("Exifsorter.messageBox.deleteProfile"), profile.getProfileName()));
            messageBox.setText("Exif Sorter " + AppConstants.VERSION_NAME);
            final int buttonID = messageBox.open();
            if (buttonID == SWT.YES) {
                removeProfile(profile);
            }
        });
    }

    private void clearThumbnail() {
        // The old image is disposed before the label drops its reference to it, and the cursor is
        // reset along with the text.
        disposeThumbnail();
        thumbnailLabel.setCursor(null);
        thumbnailLabel.setText("");
        thumbnailLabel.setImage(null);
    }

    private void disposeThumbnail() {
        // The null and disposal checks are needed because this also runs from the shell's dispose
        // listener, when the label may already be gone.
        if (thumbnailLabel != null && !thumbnailLabel.isDisposed()) {
            final Image image = thumbnailLabel.getImage();
            if (image != null && !image.isDisposed()) {
                image.dispose();
            }
        }
    }

    private void processFiles() {
        // Without a current profile the sort button does nothing.
        currentProfile().ifPresent(profile -> {
            try {
                final FileProcessTask task = new FileProcessTask(profile, files);
                final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
                // Runs the task on a forked thread that cannot be cancelled, and blocks this
                // handler until the task ends.
                dialog.run(true, false, task);
                // The table is refreshed because the task was handed the shared files list.
                refreshFileTable();
                validateUiThen((String message) -> {
                    if (message != null) {
                        return;
                    }
                    // The mode chooses among the copied, renamed and moved texts, in that argument
                    // order. Example: one file copied gives count 1, the singular word and the
                    // copied text.
                    String text = OperationMode.select(profile.getCopyMode(),//
                            () -> Messages.get("Exifsorter.statusbar.copied"),//
                            () -> Messages.get("Exifsorter.statusbar.renamed"),//
                            () -> Messages.get("Exifsorter.statusbar.moved"))//
                            .orElse("");
                    final int count = task.getProcessedCount();
                    final String entity = Messages.get(count == 1 ? "Exifsorter.statusbar.File.singular" : "Exifsorter.statusbar.File.plural");
                    showMessage(MessageFormat.format("{0} {1} {2}", count, entity, text));
                });
                // show error list, if there are any errors
                task.getErrors().filter(Predicate.not(List::isEmpty)).ifPresent(this::showErrorListDialog);
            } catch (final InvocationTargetException ex) {
                // InvocationTargetException carries the exception thrown inside the task. It is
                // logged and shown, and the table is not refreshed.
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            } catch (final InterruptedException e) {
                logger.warn("Interrupted!", e);
                // The interrupt flag is set again so code further up the stack can still see it.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void showErrorListDialog(List<ImageRename> renames) {
        new ErrorListDialog(shell, renames).open();
    }

    /**
     * look for updates and notify the user about the state of the current installation
     *
     * @param showResultIfNoUpdate if true: display an info dialog even if no new version is available
     */
    private void checkForUpdates(final boolean showResultIfNoUpdate) {
        // The callback runs on the checker's thread, so it switches to the UI thread. A failed
        // check gives an error dialog, a found update gives an info dialog, and no update gives an
        // info dialog only when showResultIfNoUpdate is true.
        final Consumer<UpdateChecker> callback = checker -> UiUtils.runOnUiThread(() -> {
            BiConsumer<Shell, String> dialogFunction = null;
            String message = null;
            if (checker.isCheckSucceeded()) {
                if (checker.isUpdateAvailable()) {
                    dialogFunction = UiUtils::showInfoDialog;
                    message = Messages.get("Exifsorter.versionCheck.newerVersionAvailable");
                } else if (showResultIfNoUpdate) {
                    dialogFunction = UiUtils::showInfoDialog;
                    message = Messages.get("Exifsorter.versionCheck.newerVersionNotAvailable");
                }
            } else {
                dialogFunction = UiUtils::showErrorDialog;
                message = Messages.get("Exifsorter.versionCheck.failed");
            }
            if (dialogFunction != null && message != null) {
                dialogFunction.accept(shell, message);
            }
        });
        try {
            // The checker is started as its own thread. Building it can throw ProcessingException,
            // which is logged and shown at once.
            final UpdateChecker thread = new UpdateChecker(callback);
            thread.start();
        } catch (final ProcessingException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    private void checkForUpdatesSilently() {
        // Quiet variant used at startup. It reports only through the status bar: an info message
        // when an update exists, plain text on failure, and nothing when no update is found.
        final Consumer<UpdateChecker> callback = checker -> UiUtils.runOnUiThread(() -> {
            if (checker.isCheckSucceeded()) {
                if (checker.isUpdateAvailable()) {
                    showInfo(Messages.get("Exifsorter.versionCheck.newerVersionAvailable"));
                }
            } else {
                showMessage(Messages.get("Exifsorter.versionCheck.failed"));
            }
        });
        try {
            final UpdateChecker thread = new UpdateChecker(callback);
            thread.start();
        } catch (final ProcessingException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    /**
     * scan a directory for files. This method blocks until the scan is done.
     *
     * @param sourceFolder path to scan
     * @return list of paths (may be empty)
     */
    List<Path> scanPath(final Path sourceFolder) {
        // Subfolder search follows the profile flag and is off when no profile is loaded.
        boolean includeSubfolders = currentProfile().map(Profile::isSearchSubdirectories).orElse(false);
        final FileSearchTask task = new FileSearchTask(sourceFolder, includeSubfolders);
        boolean hadInterruption = false;
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Forked and cancelable. If the run fails with InvocationTargetException, the error is
            // shown and whatever the task found is still returned.
            dialog.run(true, true, task);
        } catch (final InvocationTargetException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        } catch (final InterruptedException ex) {
            hadInterruption = true;
            logger.warn("Interrupted!", ex);

            Thread.currentThread().interrupt();
        }
        // An InterruptedException gives an empty list rather than the task's partial results.
        return hadInterruption ? new ArrayList<>() : task.getFoundFiles();
    }

    /**
     * gets the currently selected profile
     *
     * @return an optional profile
     */
    public Optional<Profile> currentProfile() {
        return profileHolder.getCurrent();
    }

    /**
     * calculate image paths for all loaded images
     */
    private void updateImagePaths() {
        logger.debug("Calculating image paths");
        // Returns at once when no files are loaded. Otherwise PathCalculator computes target paths
        // for every file from the current profile, and failures are logged and shown rather than
        // thrown.
        if (files.isEmpty()) {
            return;
        }
        currentProfile().ifPresent(profile -> {
            try {
                PathCalculator.calculate(files, profile);
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        });
    }

    /**
     * Apply the current profile to the interface. The UI component's selection handlers assume that a profile has been
     * selected.
     */
    private void reloadProfile() {

        // The loaded message appears only when validation found no error.
        applyProfileToUi((String message) -> {
            if (message == null) {
                String profileName = currentProfile().map(Profile::getProfileName).orElse("");
                showMessage(Messages.format("Exifsorter.statusbar.profileLoaded", profileName));
            }
        });
    }

    /**
     * Displays the current profile data in the editor UI
     *
     * @param consumer code to run when the UI update is complete, after validation
     */
    private void applyProfileToUi(final Consumer<String> consumer) {
        logger.debug("Loading profile settings");
        final Optional<Profile> optionalProfile = currentProfile();
        // Each text is set inside runSuppressed of its binding, so filling the fields when a
        // profile loads goes through the binding's suppressed path and not its normal delayed one.
        filenameBinding.runSuppressed(() -> filenameText.setText(optionalProfile.map(Profile::getFilePattern).orElse("")));
        subfolderBinding.runSuppressed(() -> subfolderText.setText(optionalProfile.map(Profile::getSubfolderPattern).orElse("")));
        // A missing profile or mode falls back to copy.
        final OperationMode copyMode = currentProfile().map(Profile::getCopyMode).orElse(OperationMode.COPY);
        moveButton.setSelection(copyMode == OperationMode.MOVE);
        renameButton.setSelection(copyMode == OperationMode.RENAME);
        // Copy is also selected for any mode other than move and rename, so exactly one of the
        // three buttons ends up selected.
        copyButton.setSelection(copyMode == OperationMode.COPY || copyMode != OperationMode.MOVE && copyMode != OperationMode.RENAME);
        // The separator falls back to HYPHEN when there is no profile or no separator. It is set
        // inside the separator helper's runWithoutEvents and revealed in the combo.
        separatorSelectionHelper.runWithoutEvents(() -> separatorCombo.setSelection(currentProfile()//
                .map(Profile::getSeparator)//
                .or(() -> Optional.of(SortKey.HYPHEN))//
                .map(StructuredSelection::new)//
                .orElse(StructuredSelection.EMPTY), true));
        targetText.setText(optionalProfile.map(Profile::getDestinationFolder)//
                .map(Path::toAbsolutePath)//
                .map(Path::toString)//
                .orElse(""));
        optionalProfile.ifPresent(profile -> {
            // A profile without a name gets the localized default name before the status message
            // or the combo reads it.
            if (profile.getProfileName() == null) {
                profile.setProfileName(Messages.get("Exifsorter.profile.defaultName"));
            }
            // The remaining controls are filled only when a profile exists, and only then is the
            // UI update requested. Without a profile, the consumer never runs.
            digitsSpinner.setSelection(profile.getNumberOfDigits());
            alwaysCountButton.setSelection(profile.isAlwaysCount());
            startWithZeroButton.setSelection(profile.isStartWithZero());
            sidecarButton.setSelection(profile.isProcessSidecarFiles());
            searchSubdirsButton.setSelection(profile.isSearchSubdirectories());
            dateChangeButton.setSelection(profile.isChangeDate());
            yearsSpinner.setSelection(profile.getYears());
            monthsSpinner.setSelection(profile.getMonths());
            daysSpinner.setSelection(profile.getDays());
            hoursSpinner.setSelection(profile.getHours());
            minutesSpinner.setSelection(profile.getMinutes());
            secondsSpinner.setSelection(profile.getSeconds());
            requestUiUpdate(consumer);
        });
    }

    /**
     * add a lot of files at the same time, using a progress monitor dialog.
     * After the files are read their target paths are also calculated.
     *
     * @param newFiles   paths with files to add
     */
    void addFiles(final List<Path> newFiles) {
        // A null or empty list is ignored, so no dialog flashes up for an empty scan.
        if (newFiles == null || newFiles.isEmpty()) {
            return;
        }
        final int before = files.size();
        // Each path becomes an ImageFile, and any entry already in the list is dropped using
        // ImageFile equality. Example: adding a loaded folder a second time yields no new entries.
        final List<ImageFile> additionalFiles =
                newFiles.stream().map(ImageFile::new)//
                        .filter(Predicate.not(files::contains))//
                        .collect(Collectors.toList());
        // Sidecar handling is read from the profile now, so changing the check box only affects
        // later loads.
        final boolean processSidecarFiles = currentProfile().map(Profile::isProcessSidecarFiles).orElse(false);
        final ImageLoadTask task = new ImageLoadTask(additionalFiles, processSidecarFiles);
        try {
            final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Loading runs forked and can be cancelled. Only the results the task reports are
            // appended to the files list.
            dialog.run(true, true, task);
            final List<ImageFile> results = task.getResults();
            files.addAll(results);
            // Path calculation runs off the UI thread. The table then gets just the new rows
            // through add, instead of a full refresh.
            CompletableFuture.runAsync(() -> {
                updateImagePaths();
                // The added count is how much the list grew. Example: 10 files before and 4 new
                // results gives 4 and the plural word.
                final int added = files.size() - before;
                UiUtils.runOnUiThread(() -> {
                    fileTableViewer.add(results.toArray());
                    validateUiThen((String errorMessage) -> {
                        if (errorMessage != null) {
                            return;
                        }
                        final String entity = Messages.get(added == 1 ? "Exifsorter.statusbar.File.singular" : "Exifsorter.statusbar.File.plural");
                        showMessage(MessageFormat.format("{0} {1} {2}", added, entity, Messages.get("Exifsorter.statusbar.added")));
                    });
                });
            });
        } catch (final InvocationTargetException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        } catch (final InterruptedException ex) {
            // Cancelled loading leaves the list unchanged and restores the thread's interrupt
            // flag.
            logger.warn("Image processing aborted", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates and opens the main window: toolbar, side panel with the settings, file table and status bar.
     */
    private void initWindow() {
        shell.setText(MessageFormat.format("{0} {1}", "Exif Sorter", AppConstants.VERSION_NAME));
        shell.setImage(iconRegistry.getImage(ImageKey.EXIFSORT48));
        GridLayout layout;

        // set up a 2-column grid layout for the main window
        layout = new GridLayout(2, false);
        layout.marginHeight = 5;
        layout.marginWidth = 3;
        shell.setLayout(layout);
        createToolBar();
        // The sash form splits the area under the toolbar between the scrolling side panel and the
        // file table.
        final SashForm sashForm = new SashForm(shell, SWT.HORIZONTAL);
        sashForm.setLayout(new GridLayout(2, false));
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final ScrolledComposite scrolledComposite = new ScrolledComposite(sashForm, SWT.V_SCROLL);
        layout = new GridLayout();
        layout.marginHeight = 0;
        scrolledComposite.setLayout(layout);
        scrolledComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

        final Composite sideComposite = createSidePanel(scrolledComposite);
        scrolledComposite.setContent(sideComposite);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        // The minimum size is the side panel's preferred size, so the scrolled composite scrolls
        // vertically once the window is shorter than that.
        scrolledComposite.setMinSize(sideComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        createRightPanel(sashForm);
        // The weights give the side panel 32 and the table 68 of the 100 parts of the width.
        sashForm.setWeights(new int[]{32, 68});
        //-------------------------------------------------------------------------------
        createStatusPanel(shell);

        //--- INITIALIZE VALUES FROM CONFIG FILE ---
        final AppProperties config = appContext.getConfig();
        // Saved bounds are used as stored. Without them, the shell keeps its size and is centered
        // on the primary monitor. Example: a 1920 by 1080 monitor and a 1000 by 700 shell give
        // position 460,190.
        if (config.hasWindowBounds()) {
            final int shellXPosition = config.getWindowX();
            final int shellYPosition = config.getWindowY();
            final int shellWidth = config.getWindowWidth();
            final int shellHeight = config.getWindowHeight();
            shell.setBounds(shellXPosition, shellYPosition, shellWidth, shellHeight);
        } else {
            final Rectangle bounds = display.getPrimaryMonitor().getBounds();
            shell.setLocation((bounds.width - shell.getBounds().width) / 2, (bounds.height - shell.getBounds().height) / 2);
        }
        // handle changed window position/size
        shell.addControlListener(new ShellGeometryListener(this));

        // The shell opens before any profile is applied. With no saved profiles, a fresh default
        // profile becomes current and is applied; otherwise only the combo contents are refreshed,
        // and the profile chosen in the constructor stays current.
        shell.open();
        if (appContext.getProfileList().isEmpty()) {
            profileHolder.setCurrent(Profile.createDefault());
            reloadProfile();
        } else {
            updateProfileList();
        }
        if (config.isCheckVersion()) {
            // The startup check reports only through the status bar, unlike the menu's version
            // check.
            checkForUpdatesSilently();
        }
    }

    /**
     * Create menu-Bar.
     */
    private void createMenuBar() {
        MenuItem item;
        final Menu menu = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menu);

        item = new MenuItem(menu, SWT.CASCADE);
        item.setText(Messages.get("Exifsorter.menu.file"));

        final Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(fileMenu);

        // General Options
        item = new MenuItem(fileMenu, SWT.PUSH);
        item.setText(Messages.get("Exifsorter.menu.options"));
        item.setImage(iconRegistry.getImage(ImageKey.OPTIONS));
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openOptions()));

        // Profile Manager
        item = new MenuItem(fileMenu, SWT.PUSH);
        item.setText(Messages.get("Exifsorter.menu.profileManager"));
        item.setImage(iconRegistry.getImage(ImageKey.PROFILE_MANAGER));
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openProfileManager()));

        // SEPARATOR
        new MenuItem(fileMenu, SWT.SEPARATOR);

        //--- ADD FILE ---
        item = new MenuItem(fileMenu, SWT.PUSH);
        item.setText(Messages.get("Exifsorter.menu.addFile"));
        item.setImage(iconRegistry.getImage(ImageKey.ADD_FILE));
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            addFilesFromDialog();
        }));

        //--- ADD DIRECTORY ---
        item = new MenuItem(fileMenu, SWT.PUSH);
        item.setText(Messages.get("Exifsorter.menu.addDirectory"));
        item.setImage(iconRegistry.getImage(ImageKey.ADD_FOLDER));
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            addDirectory();
        }));

        // SEPARATOR
        new MenuItem(fileMenu, SWT.SEPARATOR);

        // QUIT
        item = new MenuItem(fileMenu, SWT.PUSH);
        item.setText(Messages.get("Exifsorter.menu.exit"));
        // Closing the shell fires the shell listener that saves the settings, and then the event
        // loop in the constructor ends.
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));

        //--- PROFILES ---
        item = new MenuItem(menu, SWT.CASCADE);
        item.setText(Messages.get("Exifsorter.menu.profile"));

        final Menu profileMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(profileMenu);

        MenuItem subitem;
        // NEW PROFILE
        subitem = new MenuItem(profileMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.profile.new"));
        // A new profile starts from the defaults, not from the current settings, and is saved only
        // if a name is entered.
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            try {
                promptAndSaveProfile(Profile.createDefault());
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        }));

        // RESET
        subitem = new MenuItem(profileMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.profile.reset"));
        subitem.setImage(iconRegistry.getImage(ImageKey.RESET_PROFILE));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            // Restores the saved state and applies it, then shows the reset message whatever the
            // validation result. The path update is also started on a pooled thread.
            profileHolder.revertToSaved();
            applyProfileToUi((String message) -> {
                String profileName = currentProfile().map(Profile::getProfileName).orElse("");
                showMessage(Messages.format("Exifsorter.statusbar.profileReset", profileName));
            });
            CompletableFuture.runAsync(this::updateImagePaths);
        }));

        //--- VIEW ---
        item = new MenuItem(menu, SWT.CASCADE);
        item.setText(Messages.get("Exifsorter.menu.view"));
        final Menu viewMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(viewMenu);

        //--- CHOOSE COLUMNS ---
        subitem = new MenuItem(viewMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.columns"));
        subitem.setImage(iconRegistry.getImage(ImageKey.CHANGE_COLUMNS));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> openColumnsDialog()));

        //--- HELP ---//
        item = new MenuItem(menu, SWT.CASCADE);
        // The ampersand makes the question mark the mnemonic of the help menu.
        item.setText("&?");
        final Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
        item.setMenu(helpMenu);

        // VERSION CHECK
        subitem = new MenuItem(helpMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.versionCheck"));
        subitem.setImage(iconRegistry.getImage(ImageKey.UPDATE));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> checkForUpdates(true)));

        new MenuItem(helpMenu, SWT.SEPARATOR);

        // DONATION
        subitem = new MenuItem(helpMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.donation"));
        // This item and the contact item below open a web address on a new thread, so the event
        // loop is not held up. The address includes a language code from the message bundle, and
        // failures are logged and shown.
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> new Thread(() -> {
            try {
                final String url = String.format("http://exifsorter.example/%s/spende/", Messages.get("am.amok.website.language"));
                UiUtils.openUri(new URI(url));
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        }).start()));

        // FEEDBACK
        subitem = new MenuItem(helpMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.contact"));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> new Thread(() -> {
            try {
                final String url = String.format("http://exifsorter.example/%s/kontakt/", Messages.get("am.amok.website.language"));
                UiUtils.openUri(new URI(url));
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        }).start()));

        new MenuItem(helpMenu, SWT.SEPARATOR);

        // VERSION HISTORY
        subitem = new MenuItem(helpMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.whatsNew"));
        subitem.setImage(iconRegistry.getImage(ImageKey.CHANGELOG));
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> new Thread(() -> {
            try {
                // The changelog is looked up as doc/Changelog.html under the process's working
                // directory and opened on a separate thread.
                final Path absolutePath = Paths.get(System.getProperty("user.dir"), "doc", "Changelog.html");
                UiUtils.openUri(absolutePath.toUri());
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                UiUtils.showException(shell, ex);
            }
        }).start()));

        //--- INFO ---//
        subitem = new MenuItem(helpMenu, SWT.PUSH);
        subitem.setText(Messages.get("Exifsorter.menu.info"));
        subitem.setImage(iconRegistry.getImage(ImageKey.INFO));
        subitem.setAccelerator(SWT.F1);
        // F1 opens the about dialog from anywhere in the window.
        subitem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> new AboutDialog(shell)));
    }

    /**
     * update the profile list and keep the current selection
     */
    private void updateProfileList() {
        logger.debug("Update profiles");
        // The selection is captured before the input is replaced and restored afterwards. Both
        // happen inside runWithoutEvents of the profile helper, so the current profile is not
        // reloaded.
        IStructuredSelection selection = profileCombo.getStructuredSelection();
        profileSelectionHelper.runWithoutEvents(() -> {
            profileCombo.setInput(appContext.getSortedProfiles());
            if (!selection.isEmpty()) {
                profileCombo.setSelection(selection, true);
            }
        });
    }

    /**
     * push all current files to the table viewer
     */
    void refreshFileTable() {
        // Resets the viewer input to the files list inside runWithoutEvents of the file selection
        // helper, the listener that builds the thumbnail.
        fileSelectionHelper.runWithoutEvents(() -> fileTableViewer.setInput(files));
    }

    private void clearTableColumns() {
        // The count is read once before the loop, because each disposal shifts the remaining
        // columns down. Example: with three columns, column 0 is disposed three times.
        final int columnCount = fileTableViewer.getTable().getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            fileTableViewer.getTable().getColumn(0).dispose();// keep removing column #0
        }
    }

    private TableColumn addColumn(final Column entry) {
        final TableViewerColumn tableColumn = new TableViewerColumn(fileTableViewer, SWT.NONE);
        // Each column gets its own label provider bound to its Column entry. The entry is also
        // stored as the column's data, which sortByColumn reads back.
        tableColumn.setLabelProvider(new ValueLabelProvider(this, entry));

        final TableColumn column = tableColumn.getColumn();
        column.setText(entry.getLabel());
        column.setWidth(UiUtils.scale(160));
        column.setData(entry);
        column.setMoveable(true);
        column.addListener(SWT.Move, columnHeaderListener);
        // A header click sorts the files list and then refreshes the table on the UI thread.
        column.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            sortByColumn((TableColumn) event.widget);
            UiUtils.runOnUiThread(this::refreshFileTable);
        }));
        return column;
    }

    /**
     * add all selected tags as columns to the table
     */
    private void rebuildColumns() {
        clearTableColumns();
        // Configured columns are matched against MetadataType.columns() with equals, and the
        // matching candidate is added. Nulls and entries without a match are skipped, and the
        // column order follows the configuration.
        appContext.getColumns().stream()//
                .filter(Objects::nonNull)//
                .forEach(column -> MetadataType.columns()//
                        .filter(candidate -> candidate.equals(column))//
                        .findAny().ifPresent(this::addColumn));
        final Table table = fileTableViewer.getTable();
        // When columns exist and none is marked as the sort column, the first column becomes the
        // sort column, ascending.
        if (table.getColumnCount() == 0 || table.getSortColumn() != null) {
            return;
        }
        table.setSortColumn(table.getColumn(0));
        table.setSortDirection(SWT.UP);
    }

    /**
     * Remove all non-recognized files on the UI thread.
     *
     * @param updateUiAfterwards if true: update the UI afterwards.
     */
    private void removeNonSortable(final boolean updateUiAfterwards) {
        // The list and the widgets are changed on the UI thread. With false, only the list
        // changes.
        final Runnable task = () -> {
            files.removeIf(ImageFile::isNotSortable);
            if (!updateUiAfterwards) {
                return;
            }
            refreshFileTable();
            validateUi();
        };
        UiUtils.runOnUiThread(task);
    }

    /**
     * Method removes the profile (both from interface and from properties).
     *
     * @param profile the profile to delete
     */
    private void removeProfile(final Profile profile) {
        try {
            String profileName = profile.getProfileName();
            logger.debug("Deleting Profile {}", profileName);
            // Removal from the manager runs inside runWithoutEvents of the profile helper, then
            // the manager is saved. A save failure is shown and skips the rest.
            profileSelectionHelper.runWithoutEvents(() -> appContext.removeProfile(profile));
            appContext.save();
            // After deletion, the active profile or a new default becomes current and is selected
            // and applied. The deleted message appears only when the UI is valid.
            profileHolder.setCurrent(appContext.findActive().orElseGet(Profile::createDefault));
            selectCurrentProfile();
            applyProfileToUi((String message) -> {
                if (message != null) {
                    return;
                }
                showMessage(Messages.format("Exifsorter.statusbar.profileDeleted", profileName));
            });
        } catch (ProcessingException e) {
            logger.error(e.getMessage(), e);
            UiUtils.showException(shell, e);
        }
    }

    private void selectCurrentProfile() {
        logger.debug("Selecting current profile");
        // Without a current profile the combo is left as it is. Otherwise the profile is selected
        // and revealed without running the profile handler.
        profileSelectionHelper.runWithoutEvents(() -> currentProfile().map(StructuredSelection::new)//
                .ifPresent(selection -> profileCombo.setSelection(selection, true)));
    }

    /**
     * delete the selected files from the table.
     * Selects the next file in the table to avoid the selection to jump to the first row.
     */
    private void removeSelectedFiles() {
        final List<ImageFile> selectedFiles = getSelectedFiles();
        if (selectedFiles.isEmpty()) {
            return;
        }
        // The row to select next is found before removal. Example: with files a,b,c,d, selecting b
        // and c picks d, which is still there afterwards.
        final ImageFile lastSelected = lastElement(selectedFiles);
        final int indexOfLast = files.indexOf(lastSelected);
        final boolean wasFirst = indexOfLast == 0;
        ImageFile selectedFile = null;
        if (!wasFirst && files.size() - 1 > indexOfLast) {
            selectedFile = files.get(indexOfLast + 1);
        }
        // Both the list and the viewer are updated, so no full refresh is needed.
        files.removeAll(selectedFiles);
        fileTableViewer.remove(selectedFiles.toArray());
        // Fallback cases: selecting c and d leaves a,b and selects b, the new last element;
        // selecting a alone leaves b,c,d and selects b, the new first element.
        if (selectedFile == null && !files.isEmpty()) {
            selectedFile = wasFirst ? files.get(0) : lastElement(files);
        }
        if (selectedFile != null) {
            fileTableViewer.setSelection(new StructuredSelection(selectedFile), true);
        }
    }

    /**
     * retrieves the last element of a list without changing its state
     *
     * @param list a list
     * @return the last element or null
     */
    private <T> T lastElement(final List<T> list) {
        // Returns null for an empty list instead of throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * prompt the user for a profile name and copy the current settings to this new profile.
     */
    private void saveNewProfile() {
        // Copies the current profile with the Profile copy constructor, or starts from an empty
        // Profile when none is loaded.
        promptAndSaveProfile(currentProfile().map(Profile::new).orElseGet(Profile::new));
    }

    /**
     * save a profile (after retrieving a name from a dialog)
     *
     * @param newProfile the profile to save
     */
    private void promptAndSaveProfile(Profile newProfile) {
        //--- ENTER NAME OF THE PROFILE ---
        final InputDialog dialog = new InputDialog(shell,//
                Messages.get("ProfileName.title"),//
                Messages.get("ProfileName.label.enterProfileName"),//
                "",//
                new ProfileNameValidator(appContext));
        // Cancelling the name dialog leaves everything unchanged. The validator receives the
        // manager so it can check names against the saved profiles.
        if (dialog.open() != Window.OK) {
            return;
        }
        newProfile.setProfileName(dialog.getValue());
        // The profile is added and the manager saved before the profile becomes current and is
        // applied and selected in the combo.
        appContext.addProfile(newProfile);
        appContext.save();
        profileHolder.setCurrent(newProfile);
        reloadProfile();
        selectCurrentProfile();
        validateUiThen((String message) -> {
            if (message != null) {
                return;
            }
            showMessage(Messages.format("Exifsorter.statusbar.profileSaved", currentProfile().map(Profile::getProfileName).orElse("")));
        });
    }

    /**
     * Saves all settings to the currently loaded profile, overwriting the previously saved content.
     * If no profile has been saved yet, the profile is saved as a new profile.
     */
    private void saveProfile() {
        try {
            // With no saved profiles yet, saving falls back to save-as, which asks for a name.
            if (appContext.getProfileList().isEmpty()) {// when saving a profile for the first time... (list is empty)
                saveNewProfile();
                return;
            }
            // The current settings are copied with new Profile(p, true) and replace the saved
            // state in the manager. saveCurrent then records the current profile as saved in
            // profileHolder.
            final Profile newProfile = currentProfile().map(p -> new Profile(p, true)).orElseGet(Profile::new);
            Profile oldProfile = profileHolder.getSaved().orElse(null);
            appContext.replaceProfile(oldProfile, newProfile);
            appContext.save();
            profileHolder.saveCurrent();
            validateUiThen((String message) -> {
                if (message != null) {
                    return;
                }
                String profileName = currentProfile().map(Profile::getProfileName).orElse("");
                showMessage(Messages.format("Exifsorter.statusbar.profileUpdated", profileName));
            });
        } catch (final Exception ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    /**
     * sets a simple text status message without an icon.
     *
     * @param message the message to display.
     */
    void showMessage(String message) {
        setStatus(null, message);
    }

    /**
     * sets a text status message with an info icon.
     *
     * @param message the message to display.
     */
    private void showInfo(String message) {
        final Image image = iconRegistry.getImage(ImageKey.INFO);
        setStatus(image, message);
    }

    /**
     * sets a text status message with an error icon.
     *
     * @param message the message to display
     */
    private void showError(String message) {
        // A null message means no error. Through setStatusMessage, it puts back the text that was
        // showing before the error.
        final Image image = message == null ? null : iconRegistry.getImage(ImageKey.ERROR);
        setStatusMessage(image, message, true);
    }

    /**
     * sets a status message with the given image.
     *
     * @param image   the image
     * @param message the message
     */
    private void setStatus(final Image image, final String message) {
        setStatusMessage(image, message, false);
    }

    /**
     * set the image and text of the status bar label
     *
     * @param image   an image
     * @param message the text to display
     * @param error   if true: the previous text is kept and restored when the error is cleared
     */
    private void setStatusMessage(final Image image, String message, boolean error) {
        logger.debug("Message: \"{}\", Image: {}, Error: {}", message, image != null, error);
        boolean hasMessage = message != null;
        // Example: the status shows a profile-loaded text, and then an error arrives, so that text
        // goes into the label's data. Further errors keep it. When the error clears, the kept text
        // comes back and the data is emptied. Non-error messages simply overwrite.
        if (error) {
            if (hasMessage) {
                if (statusLabel.getData() == null) {
                    statusLabel.setData(statusLabel.getText());
                }
            } else {
                message = (String) statusLabel.getData();
                statusLabel.setData(null);
            }
        }
        statusLabel.setImage(image);
        statusLabel.setText(message);
        statusLabel.update();
    }

    /**
     * displays a thumbnail for the provided file.
     *
     * @param imageFile the image containing thumbnail data.
     */
    private void showThumbnail(final ImageFile imageFile) {
        clearThumbnail();
        Image image = null;
        // A thumbnail is attempted only for sortable files. A null result is handled the same as
        // no file.
        if (imageFile != null && imageFile.isSortable()) {
            image = ImageUtils.createThumbnail(display, imageFile, thumbnailWidth, thumbnailHeight);
        }
        if (image != null) {
            thumbnailLabel.setText("");
            thumbnailLabel.setImage(image);
            // hand cursor shows that the image viewer can be opened
            thumbnailLabel.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));

        } else {
            thumbnailLabel.setImage(null);
            thumbnailLabel.setText(Messages.get("Exifsorter.label.notAvailable"));
            thumbnailLabel.setCursor(null);
        }
        // The group is laid out again because switching between an image and text changes the
        // label's size.
        thumbnailLabel.getParent().layout(true);
    }

    /**
     * Method opens our own options dialog.
     */
    private void openOptions() {
        try {
            // The dialog is opened directly. A ProcessingException it throws is logged and shown.
            new OptionsDialog(shell).open();
        } catch (final ProcessingException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    private void openProfileManager() {
        try {
            // Manager notifications are paused while the dialog is open and resumed in finally,
            // even when the dialog fails.
            appContext.suspendNotifications();
            Optional<Profile> current = currentProfile();
            if (Window.OK == new ProfileManagerDialog(shell).open()) {
                updateProfileList();
                // If the profile that was current before the dialog is gone, the active profile or
                // a new default replaces it. Example: the user deletes the current profile in the
                // dialog.
                if (!appContext.getProfileList().contains(current.orElse(null))) {
                    Profile profile = appContext.findActive().orElseGet(Profile::createDefault);
                    profileHolder.setCurrent(profile);
                    reloadProfile();
                    selectCurrentProfile();
                }
            }
        } catch (final ProcessingException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        } finally {
            appContext.resumeNotifications();
        }
    }

    /**
     * gets the source path of the currently selected profile as a string or empty, if no directory is selected
     *
     * @return last modified source directory
     */
    private Optional<String> defaultSourceDirectory() {
        // Gives the profile's source folder only while that path still exists, so the dialogs do
        // not start in a missing folder.
        return currentProfile().map(Profile::getSourceFolder)//
                .filter(path -> Files.exists(path))//
                .map(Path::toAbsolutePath)//
                .map(Path::toString);
    }

    /**
     * asks for a directory and adds its files to the list of files to process.
     */
    private void addDirectory() {
        final DirectoryDialog fileDialog = new DirectoryDialog(shell);
        fileDialog.setText(Messages.get("Exifsorter.dialog.selectSourceDirectory.text"));
        fileDialog.setMessage(Messages.get("Exifsorter.dialog.selectSourceDirectory.message"));
        defaultSourceDirectory().ifPresent(fileDialog::setFilterPath);
        // Cancelling, an empty path or a path that does not exist ends the method.
        final Path directoryPath = Optional.ofNullable(fileDialog.open())//
                .filter(Predicate.not(String::isEmpty))//
                .map(s -> Paths.get(s))//
                .filter(path -> Files.exists(path))//
                .orElse(null);
        if (directoryPath == null) {
            return;
        }
        // The folder is stored as the source folder before the blocking scan, so later dialogs
        // start there.
        currentProfile().ifPresent(profile -> profile.setSourceFolder(directoryPath));
        addFiles(scanPath(directoryPath));
    }

    private String extensionPattern(final String ext) {
        // Adds the upper-case variant of an extension. Example: jpg gives *.jpg;*.JPG.
        return MessageFormat.format("*.{0};*.{1}", ext, ext.toUpperCase());
    }

    /**
     * Method adds files to the list of files to process.
     */
    private void addFilesFromDialog() {
        final FileDialog fileDialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
        fileDialog.setText(Messages.get("Exifsorter.dialog.selectFiles.text"));

        // Set the list of filter names that will be displayed to the user.
        fileDialog.setFilterNames(new String[]{Messages.get("Exifsorter.dialog.selectFiles.allSupportedFiles"),
                Messages.get("Exifsorter.dialog.selectFiles.JPGFiles"),
                Messages.get("Exifsorter.dialog.selectFiles.JPEGFiles"),
                Messages.get("Exifsorter.dialog.selectFiles.JPEFiles"),
                Messages.get("Exifsorter.dialog.selectFiles.allFiles")});
        // Set the list of matching extensions. These match the order
        // of the names that will get displayed.
        final String defaultSupportedExtensions = AppConstants.getImageExtensions().stream()//
                .map(this::extensionPattern)//
                .collect(Collectors.joining(";"));

        // The filter patterns line up with the five names above. The first joins the patterns of
        // all supported extensions with semicolons.
        fileDialog.setFilterExtensions(new String[]{defaultSupportedExtensions,//
                extensionPattern(AppConstants.EXT_JPG),//
                extensionPattern(AppConstants.EXT_JPEG),//
                extensionPattern(AppConstants.EXT_JPE),//
                "*.*"});
        // Change the default directory
        defaultSourceDirectory().ifPresent(fileDialog::setFilterPath);
        // Calling open() will open and run the dialog. It will return the full name of the selected file
        final String currentPath = fileDialog.open();
        if (currentPath == null) {
            return;
        }
        // The selected names are resolved against the dialog's folder, which also becomes the
        // profile's source folder.
        final String absolutePath = fileDialog.getFilterPath();
        currentProfile().ifPresent((Profile profile) -> profile.setSourceFolder(Paths.get(absolutePath)));
        final Path filterPath = Paths.get(absolutePath);
        final List<Path> selectedFiles = Arrays.stream(fileDialog.getFileNames())//
                .map(filterPath::resolve)//
                .collect(Collectors.toList());
        addFiles(selectedFiles);
    }

    /**
     * open our own columns dialog for editing the metadata tag columns
     */
    private void openColumnsDialog() {
        try {
            // The flag stays true only while the dialog is open and is cleared in finally. On OK,
            // the columns are rebuilt, the shell is laid out again, the table is refreshed and the
            // settings are saved.
            columnsDialogOpen = true;
            if (Window.OK == new ColumnManagementDialog(shell).open()) {
                rebuildColumns();
                shell.layout(true, true);
                refreshFileTable();
                saveSettings();
            }
        } catch (final ProcessingException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        } finally {
            columnsDialogOpen = false;
        }
    }

    /**
     * save all current settings to the properties file.
     */
    private void saveSettings() {
        try {
            // Writes the configuration through the manager. An IOException is logged and shown
            // instead of being thrown.
            appContext.getConfig().save();
        } catch (final IOException ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    /**
     * Method sorts the file list by a certain key.
     *
     * @param column selected column
     */
    private void sortByColumn(final TableColumn column) {
        // The comparator and the table's sort state are handled on the UI thread, because the
        // column and table are widgets. The list itself is sorted on the calling thread.
        final MetadataComparator comparator = UiUtils.callOnUiThread(() -> {
            final Column tag = (Column) column.getData();
            final MetadataComparator columnComparator = new MetadataComparator();
            columnComparator.setTag(tag);

            final Table table = column.getParent();
            table.setSortColumn(column);
            // The table keeps one direction for all columns: NONE or UP switches to descending,
            // and DOWN switches back to ascending. Example: right after rebuildColumns the
            // direction is UP, so the first header click sorts descending.
            final int direction = table.getSortDirection();
            if (direction == SWT.NONE || direction == SWT.UP) {
                columnComparator.setDescending(true);
                table.setSortDirection(SWT.DOWN);
            } else {
                table.setSortDirection(SWT.UP);
            }
            return columnComparator;
        });
        // The list is sorted only when a comparator came back.
        if (comparator != null) {
            Collections.sort(files, comparator);
        }
    }

    /**
     * export to CSV
     */
    private void exportCsv() {
        if (!hasSelection()) {
            return;
        }
        final List<ImageFile> selectedImages = getSelectedFiles();

        //---- SETUP FILE DIALOG ---------------------------------------------------
        final FileDialog fileDialog = new FileDialog(shell, SWT.SAVE | SWT.MULTI);
        fileDialog.setText(Messages.get("Exifsorter.dialog.saveFile"));
        fileDialog.setFileName("export.csv");
        fileDialog.setFilterExtensions(new String[]{"*.csv"});
        // The save dialog starts in the profile's destination folder when one is set.
        currentProfile().map(Profile::getDestinationFolder)//
                .map(Path::toAbsolutePath)//
                .map(Path::toString)//
                .ifPresent(fileDialog::setFilterPath);
        final String result = fileDialog.open();
        if (result == null) {
            return;
        }
        //--- DIALOG SELECTED TARGET --------------------
        try {
            // As with XML, the path comes from the dialog's folder and file name. Export errors
            // are logged and shown.
            Exporter.exportCsv(Paths.get(fileDialog.getFilterPath(), fileDialog.getFileName()), selectedImages);
        } catch (final Exception ex) {
            logger.error(ex.getMessage(), ex);
            UiUtils.showException(shell, ex);
        }
    }

    /**
     * update the UI according to the current selections of UI items.
     */
    public void updateUi() {
        // Requests the path update and validation without a callback.
        requestUiUpdate(null);
    }

    /**
     * validate the UI according to the current contents of the profile and optionally add a decoration (callback takes
     * the error if validation fails)
     *
     * @param consumer consumer of the validation error
     */
    public void requestUiUpdate(final Consumer<String> consumer) {
        logger.debug("UI update requested");
        // Runs uiUpdater on the common pool and returns at once. The consumer is called later on
        // the UI thread, after validation.
        CompletableFuture.runAsync(() -> uiUpdater.accept(consumer));
    }

    /**
     * get selected files from the table
     *
     * @return list of selected files
     */
    private List<ImageFile> getSelectedFiles() {
        // Lists the selected elements in the order the viewer reports them. An empty selection
        // gives an empty list.
        return fileTableViewer.getStructuredSelection().toList();
    }

    private boolean hasSelection() {
        return !fileTableViewer.getStructuredSelection().isEmpty();
    }
}

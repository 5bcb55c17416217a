package am.amok.exifsorter.dialog;

import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.ImageKey;
import am.amok.exifsorter.image.UiUtils;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.resources.Messages;

import java.net.URI;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the program name, version, copyright, author and web site. The dialog is modal and opens
 * on construction; the constructor returns when it is closed.
 *
 */
public class AboutDialog extends Dialog
{

    private Shell shell;

    public AboutDialog(Shell parent)
    {
        super(parent, SWT.APPLICATION_MODAL);
        // buildShell copies this title onto the new shell through getText, so it must be set
        // before open runs.
        setText(AppConstants.APP_NAME);
        open();
    }

    private void open()
    {
        buildShell();

        // pack sizes the shell to its widgets' preferred size; this must come before centering,
        // because centerShell reads the shell's current bounds.
        shell.pack();
        UiUtils.centerShell(getParent(), shell);
        shell.open();

        // Blocks execution of the main thread until the dialog is disposed
        Display display = getParent().getDisplay();
        while (!shell.isDisposed())
        {
            // readAndDispatch returns false when no event is waiting; sleep then blocks until the
            // next one arrives instead of spinning the CPU.
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
    }

    private void buildShell()
    {
        // Assigned here and read later by the Close button's listener.
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setImage(IconRegistry.getInstance().getImage(ImageKey.INFO));
        GridLayout layout = new GridLayout(1, false);
        // scale multiplies by the monitor zoom percent; for example, at 150 % a margin of 20
        // becomes 30 pixels.
        layout.marginWidth = UiUtils.scale(20);
        layout.marginHeight = UiUtils.scale(15);
        layout.verticalSpacing = UiUtils.scale(8);
        shell.setLayout(layout);

        Label nameLabel = new Label(shell, SWT.NONE);
        nameLabel.setText(AppConstants.APP_NAME);
        nameLabel.setFont(JFaceResources.getHeaderFont());

        new Label(shell, SWT.NONE).setText(Messages.format("AboutDialog.version", AppConstants.VERSION_NAME));
        new Label(shell, SWT.NONE).setText("\u00a9 " + AppConstants.COPYRIGHT + " " + AppConstants.AUTHOR_NAME);

        Link websiteLink = new Link(shell, SWT.NONE);
        // A Link makes only the text between the a tags clickable, so the whole URL becomes the
        // link.
        websiteLink.setText("<a>" + AppConstants.WEBSITE_URL + "</a>");
        // URI.create runs at click time, so a malformed URL constant fails only then. openUri runs
        // the launch synchronously on the UI thread.
        websiteLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> UiUtils.openUri(URI.create(AppConstants.WEBSITE_URL))));

        int w = UiUtils.scale(100);
        Button closeButton = new Button(shell, SWT.PUSH);
        closeButton.setText(Messages.getString("common.button.close.text"));
        // Grabbing the spare width while aligning right pushes the button to the right edge; its
        // width is the scaled hint of 100 and its height stays the default.
        closeButton.setLayoutData(GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(true, false).hint(w, SWT.DEFAULT).create());
        closeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> shell.close()));
        // Makes Enter close the dialog.
        shell.setDefaultButton(closeButton);
    }
}

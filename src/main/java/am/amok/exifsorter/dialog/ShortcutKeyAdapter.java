/*
 * Maps released navigation keys to an image viewer dialog: left and right arrows step back and
 * forward, Home and End jump to the first and last image, and Escape closes it.
 */
package am.amok.exifsorter.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Controls shortcut keys
 *
 */
final class ShortcutKeyAdapter extends KeyAdapter
{
    private ImageViewerDialog owner;

    public ShortcutKeyAdapter(ImageViewerDialog owner, ImageViewerDialog ownerRef)
    {
    	super();
    	// All key actions go to the second constructor argument.
    	this.owner = ownerRef;
    }

    public void keyReleased(KeyEvent event)
    {
        // Any other key falls through with no action.
        switch (event.keyCode)
        {
            case SWT.ARROW_LEFT:
                owner.showPrevious();
                break;
            case SWT.ARROW_RIGHT:
                owner.showNext();
                break;
            case SWT.HOME:
                owner.showFirst();
                break;
            case SWT.END:
                owner.showLast();
                break;
            case SWT.ESC:
                owner.close();
                break;
        }
    }
}

package am.amok.exifsorter.dialog;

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
    	this.owner = ownerRef;
    }

    public void keyReleased(KeyEvent event)
    {
        switch (event.keyCode)
        {
            case 16777219:
                owner.showPrevious();
                break;
            case 16777220:
                owner.showNext();
                break;
            case 16777223:
                owner.showFirst();
                break;
            case 16777224:
                owner.showLast();
                break;
            case 27:
                owner.close();
                break;
        }
    }
}

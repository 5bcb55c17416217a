package am.amok.exifsorter.ui.listener;

import am.amok.exifsorter.dialog.VariablePicker;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * A control watcher that listens to pattern input and allows 
 * to choose a variable to insert using the VariablePicker dialog.
 *
 */
public class VariableInsertListener implements VerifyKeyListener
{
    private final Shell shell;
    private final boolean includeHidden;
    /**
     * A variable is one or more word characters between two '%' signs.
     */
    private final Pattern variablePattern = Pattern.compile("(%\\w+%)", Pattern.CASE_INSENSITIVE);
    
    public VariableInsertListener(Shell shell)
    {
        this(shell, false);
    }
    
    public VariableInsertListener(Shell shell, boolean includeHidden)
    {
        this.shell = shell;
        this.includeHidden = includeHidden;
    }

    /**
     * If the string is keyed in outside of any %variable%, then returns true.
     */
    protected boolean isOutsideVariable(String rawText)
    {
        // Splitting removes complete variables; a leftover '%' in the last piece means the caret
        // follows an unclosed '%'. "a%Date%b" gives "a" and "b", which is outside; "a%Da" stays
        // whole, which is inside. Text made only of variables, such as "%Date%", splits to no
        // pieces.
        String[] split = variablePattern.split(rawText);
        return split.length == 0 || !split[split.length - 1].contains("%");
    }

    @Override
    public void verifyKey(VerifyEvent event)
    {
        StyledText textControl = (StyledText) event.widget;
        
        if (event.character == '%' || event.keyCode == SWT.PAGE_DOWN)
        {
            // Only open the picker when the text before the caret is outside of a %variable%
            int textLength = textControl.getText().length();
            // getText treats its end as inclusive, so caret - 1 covers exactly the text before the
            // caret. At caret 0 it is clamped to 0.
            int caretOffset = textControl.getCaretOffset() - 1;

            // Page Down always opens the picker; '%' opens it only outside a variable.
            if (event.keyCode == SWT.PAGE_DOWN || textLength == 0 || isOutsideVariable(textControl.getText(0, caretOffset < 0 ? 0 : caretOffset)))
            {
                String varStr = pickVariable(textControl);
    
                // Null means nothing was picked, so the '%' is typed as usual.
                if (varStr != null)
                {
                    // Cancel adding the % by itself
                    event.doit = false;
                    
                    // Insert the selected variable name
                    textControl.insert(varStr);
                    // insert leaves the caret where it was, so it is moved past the inserted name.
                    textControl.setSelection(textControl.getCaretOffset() + varStr.length());
                }
            }
        }
    }

    private String pickVariable(StyledText textControl)
    {
        // The picker opens at the caret's x position.
        Point anchor = textControl.toDisplay(textControl.getCaret().getLocation().x, textControl.getLocation().y);
        
        VariablePicker picker = new VariablePicker(shell);
        picker.setLocation(anchor.x, anchor.y);
        picker.setShowAll(includeHidden);
        return picker.open();
    }
}

/*
 * Colours occurrences of tag variable strings in a StyledText line blue, acting as its line style
 * listener. The keyword list is fixed at construction from selectable tags, all of them when
 * showAll is set and only common ones otherwise. Each lineGetStyle call scans the line for every
 * keyword and hands back style ranges sorted by offset. The owner must call dispose to free the
 * colour.
 */
package am.amok.exifsorter.ui.listener;

import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Highlights tag variables (e.g. %TagName%) in a text control.
 *
 */
public class StyleHighlighter implements LineStyleListener
{
    private final Display display = Display.getDefault();
    /**
     * A native colour resource, released in dispose.
     */
    private final Color highlightColor = new Color(display, new RGB(0, 0, 255));
    private final boolean showAll;
    private final List<String> keywords;
    private boolean enabled = true;

    public StyleHighlighter(boolean showAll)
    {
        this.showAll = showAll;
        this.keywords = MetadataType.columns().parallel()
            .filter(Column::isSelectable)
            .filter(tag -> showAll || tag.isCommon() && !showAll)
            .map(Column::getVariable)
            .collect(Collectors.toList());
    }

    public void lineGetStyle(LineStyleEvent event)
    {
        // When disabled, event.styles is left unset, so this listener adds no highlighting.
        if (!enabled) return;
        
        String line = event.lineText;

        // This implementation is a naive way of searching substrings and would scale
        // poorly if the number of variables grew significantly.
        
        Map<Integer, Integer> matches = new HashMap<>(); // matching location to match length
        for (String keyword : keywords)
        {
            // Find all occurrences
            int keywordLength = keyword.length();
            int i = 0;
            int fromIndex = i;

            while ((i = line.indexOf(keyword, fromIndex)) >= 0)
            {
                // Keyed by start offset: if two keywords start at the same place, the later
                // keyword's length replaces the earlier one.
                matches.put(i, keywordLength);
                // Resumes after the match, so occurrences of one keyword never overlap: for
                // keyword %ab% in the line %ab%%ab%, matches are found at 0 and 4.
                fromIndex = i + keywordLength;
            }
        }

        // Offsets are relative to the line, so lineOffset is added to turn them into document
        // positions; sorting yields ranges in ascending order.
        event.styles = matches.keySet().stream()
            .sorted()
            .map(offset -> new StyleRange(event.lineOffset + offset, matches.get(offset), highlightColor, null))
            .toArray(StyleRange[]::new);
    }

    public void dispose()
    {
        highlightColor.dispose();
        if (!highlightColor.isDisposed())
        {
            highlightColor.dispose();
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}

/*
 * Contract for turning text into HTML markup and supplying the foreground, background, selection
 * and current-line colors.
 */
package highlighting;

import java.awt.Color;

public interface Highlighter 
{
	public String highlight(String s);
	public Color getForeground();
	public Color getBackground();
	public Color getSelectionForeground();
	public Color getSelectionBackground();
	public Color getCurrentLineForeground();
	public Color getCurrentLineBackground();
}

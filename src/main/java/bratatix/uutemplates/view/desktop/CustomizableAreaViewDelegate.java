/*
 * Receives mouse callbacks: areaClicked on press, areaMoved after each drag step.
 */
package bratatix.uutemplates.view.desktop;

public interface CustomizableAreaViewDelegate {

	public void areaClicked(UUTemplateElementView area);
	
	public void areaMoved(UUTemplateElementView area);
}

/*
 * Fixed description of one kind of template: tag type, display title, width, height, and the root
 * name that getFileRootName returns.
 */
package bratatix.uutemplates.model;

public class UUTemplateType {
	private UUTagType tagType;
	private String title;
	private String nameInFile;
	private int width;
	private int height;
	
	public UUTemplateType(UUTagType tagType, String title, int width, int height, String fileRootName) {
		this.tagType = tagType;
		this.title = title;
		this.width = width;
		this.height = height;
		this.nameInFile = fileRootName;
	}

	public UUTagType getTagType() {
		return tagType;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getFileRootName() {
		return nameInFile;
	}
}

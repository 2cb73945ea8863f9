/*
 * Holds one tag template: its type, which supplies width and height, plus three groups of
 * elements: customizable areas, fixed areas and lines. Customizable areas are capped at
 * maxCustomAreas. QR-code areas are further capped at maxQRCustomAreas, tracked through the
 * qrCodeCount counter. A parallel Boolean list, updatedCustomAreas, keeps one flag per
 * customizable area at the same index, and every add or remove of a customizable area changes both
 * lists so their sizes and positions stay aligned. Moving an element between groups removes it and
 * then adds it, putting it back if the add is refused.
 */
package bratatix.uutemplates.model;

import java.util.ArrayList;

import javafx.scene.shape.Rectangle;

public class UUTemplate {

	public static final int MAX_CUSTOM_AREAS = 8;
	public static final int MAX_QR_CUSTOM_AREAS = 1;

	private UUTemplateType templateType;
	private String title;
	private int idx; // Index within the templates list for the tag type
	/**
	 * Number of QR-code areas currently in customizableAreas; kept in step with adds and removes
	 * so the QR cap is checked without scanning the list.
	 */
	private int qrCodeCount;
	private boolean customizable;
	private int maxCustomAreas;
	private int maxQRCustomAreas;
	private String filePath;

	private ArrayList<CustomizableArea> customizableAreas;
	private ArrayList<CustomizableArea> fixedAreas;

	private ArrayList<UUTemplateLine> uLines;

	/**
	 * One flag per customizable area at the same index, recording whether that area was last
	 * updated successfully.
	 */
	private ArrayList<Boolean> updatedCustomAreas;

	public UUTemplate(String title, UUTemplateType templateType, boolean customizable, int index, String filePath) {
		this.title = title;
		this.templateType = templateType;
		this.customizable = customizable;
		this.idx = index;
		this.filePath = filePath;

		this.qrCodeCount = 0;
		this.maxCustomAreas = UUTemplate.MAX_CUSTOM_AREAS;
		this.maxQRCustomAreas = UUTemplate.MAX_QR_CUSTOM_AREAS;

		customizableAreas = new ArrayList<CustomizableArea>();
		fixedAreas = new ArrayList<CustomizableArea>();

		uLines = new ArrayList<UUTemplateLine>();

		this.updatedCustomAreas = null;
		// With the freshly created empty area list this leaves an empty flag list.
		setUpUpdatedCustomAreas();
	}

	public synchronized UUTemplateType getTemplateType() {
		return templateType;
	}

	public synchronized void setTemplateType(UUTemplateType templateType) {
		this.templateType = templateType;
	}

	/**
	 * Rebuilds the flag list with one false per current customizable area, so every area reads as
	 * not updated.
	 */
	public void setUpUpdatedCustomAreas() {

		updatedCustomAreas = new ArrayList<Boolean>();
		for (int i=0; i<customizableAreas.size(); i++) {
			updatedCustomAreas.add(false);
		}
	}

	public void clearUpdatedCustomAreas() {
		setUpUpdatedCustomAreas();
	}

	public void setUpdatedCustomArea(CustomizableArea area, boolean success) {
		// Areas not in the list are ignored; indexOf uses equals, so the flag of the first equal
		// area is the one set.
		int idx = customizableAreas.indexOf(area);
		if (idx >= 0) {
			updatedCustomAreas.set(idx, success);
		}
	}

	public boolean getUpdatedCustomArea(int idx) {
		// ArrayList.get throws IndexOutOfBoundsException when idx is outside 0 to size-1.
		return updatedCustomAreas.get(idx);
	}

	// -------- customizable areas management --------
	private boolean doAddCustomizableArea(CustomizableArea area) {
		// All customizable adds end here: at the cap the area is refused and nothing changes;
		// otherwise the area, its template link and a false flag are added together.
		if (this.customizableAreas.size() < this.maxCustomAreas) {
			this.customizableAreas.add(area);
			area.setTemplate(this);
			this.updatedCustomAreas.add(false); // New element flagged as not updated
			return true;
		} else {
			return false;
		}
	}

	public boolean addTextCustomizableArea(TextCustomizableArea textArea) {
		return doAddCustomizableArea(textArea);
	}

	public boolean addBarcodeCustomizableArea(BarcodeCustomizableArea barcodeArea) {
		return doAddCustomizableArea(barcodeArea);
	}

	public boolean addQRCodeCustomizableArea(QRCodeCustomizableArea qrcodeArea) {
		boolean success = false;

		// The QR cap is checked first, and the counter rises only if the general cap also accepted
		// the area; with a QR cap of 1 and one QR area present, a second is refused even when
		// fewer than 8 areas exist.
		if (this.qrCodeCount < this.maxQRCustomAreas) {
			success = doAddCustomizableArea(qrcodeArea);
		}
		if (success) {
			this.qrCodeCount++;
		}
		return success;
	}

	public void addLine(UUTemplateLine templateLine) {
		uLines.add(templateLine);
		templateLine.setTemplate(this);
	}

	public boolean addFixedArea(CustomizableArea area) {
		return fixedAreas.add(area);
	}

	public boolean addCustomizableArea(CustomizableArea area) {
		// Dispatches by runtime type so QR-code areas go through the QR cap; any other area type
		// goes straight to the general cap.
		if (area instanceof TextCustomizableArea) {
			return addTextCustomizableArea((TextCustomizableArea)area);	
		} else if (area instanceof QRCodeCustomizableArea) {
			return addQRCodeCustomizableArea((QRCodeCustomizableArea)area);	
		} else if (area instanceof BarcodeCustomizableArea) {
			return addBarcodeCustomizableArea((BarcodeCustomizableArea)area);	
		} else {
			return doAddCustomizableArea(area);
		}
	}

	public boolean removeCustomizableAreaAtIndex(int index) {
		// Indexes at or past the end return false; the QR check runs before removal because the
		// area must still be in the list to inspect it.
		if (index < this.customizableAreas.size()) {
			if (this.customizableAreas.get(index) instanceof QRCodeCustomizableArea) {
				this.qrCodeCount--;
			}
			this.customizableAreas.remove(index);
			this.updatedCustomAreas.remove(index);
			return true;
		} else {
			return false;
		}
	}

	public void removeAllCustomizableAreas() {
		this.customizableAreas.clear();
		this.updatedCustomAreas.clear();
		this.qrCodeCount = 0;
	}

	public boolean removeCustomizableArea(CustomizableArea area) {
		int areasCount = this.customizableAreas.size();
		boolean isQRcode = (area instanceof QRCodeCustomizableArea);
		// The index is taken before removal so the matching flag can be dropped; a smaller size
		// afterwards is how success is detected.
		int index = this.customizableAreas.indexOf(area);
		this.customizableAreas.remove(area);
		if (this.customizableAreas.size() < areasCount) {
			this.updatedCustomAreas.remove(index);
			if (isQRcode) {
				this.qrCodeCount--;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean removeTemplateElement(UUTemplateElement element) {
		boolean removed = false;

		// Areas in the customizable list go through removeCustomizableArea so flags and QR count
		// stay in step; other areas are removed from the fixed list, and element types other than
		// areas and lines return false.
		if (element instanceof CustomizableArea) {
			CustomizableArea ca = (CustomizableArea)element;
			if (this.customizableAreas.contains(ca)) {
				removed = this.removeCustomizableArea(ca);
			} else {
				removed = this.fixedAreas.remove(ca);
			}
		} else if (element instanceof UUTemplateLine) {
			removed = this.uLines.remove(element);
		}
		return removed;
	}

	/**
	 * Returns false once any two compared rectangles intersect. Groups flagged main are inserted
	 * at the front, and the outer loop covers only the first breakCount elements, so main elements
	 * are checked against every later element but non-main elements are not checked against each
	 * other. Example: 2 main lines and 3 fixed areas give [L1, L2, F1, F2, F3] with breakCount 2;
	 * L1 is checked against four elements, L2 against the three fixed areas.
	 */
	public boolean validateElementsOverlapingLines(boolean validateLines, boolean linesMain, 
			boolean validateCustomAreas, boolean customMain,
			boolean validateFixedAreas, boolean fixedMain) {
		boolean success = true;
		int breakCount = 0;
		ArrayList<UUTemplateElement> uTemplateElements = new ArrayList<UUTemplateElement>();
		
		if (validateLines) {
			if (linesMain) {
				uTemplateElements.addAll(0, this.uLines);
				breakCount = this.uLines.size();
			} else {
				uTemplateElements.addAll(this.uLines);
			}
		}
		
		if (validateFixedAreas) {
			if (fixedMain) {
				uTemplateElements.addAll(0, this.fixedAreas);
				breakCount = this.fixedAreas.size();
			} else {
				uTemplateElements.addAll(this.fixedAreas);	
			}
		}
		
		if (validateCustomAreas) {
			if (customMain) {
				uTemplateElements.addAll(0, this.customizableAreas);
				breakCount = this.customizableAreas.size();
			} else {
				uTemplateElements.addAll(this.customizableAreas);
			}
		}
		
		// breakCount is the size of the last main group handled (custom over fixed over lines); at
		// 0, because no group is main or the main group is empty, every pair is compared.
		if (breakCount == 0) {
			breakCount = uTemplateElements.size();
		}
			
		for (int i=0; i<breakCount && success; i++) {
			UUTemplateElement currentElement = uTemplateElements.get(i);
			Rectangle currentRect = currentElement.getRectangle();
			UUTemplateElement nexElement;
			
			for (int j=i+1; j<uTemplateElements.size() && success; j++) {
				nexElement = uTemplateElements.get(j);
				success = success && !(currentRect.intersects(nexElement.getRectangle().getBoundsInLocal()));
			}
		}
		return success;
	}
	
	/**
	 * If the fixed add fails, the area is re-added as customizable, landing at the end of the list
	 * with a fresh false flag.
	 */
	public boolean changeCustomizableAreaToFixed(CustomizableArea customizableArea) {
		boolean succes = false;
		succes = this.removeCustomizableArea(customizableArea);
		if (succes) {
			succes = this.addFixedArea(customizableArea);
			if (!succes) {
				this.addCustomizableArea(customizableArea);
			}
		}
		return succes;
	}

	/**
	 * If the caps refuse the area, for example when 8 customizable areas already exist, it is
	 * appended back to the fixed list and false is returned.
	 */
	public boolean changeFixedAreaToCustomizable(CustomizableArea customizableArea) {
		boolean succes = false;
		succes = fixedAreas.remove(customizableArea);
		if (succes) {
			succes = this.addCustomizableArea(customizableArea);
			if (!succes) {
				this.addFixedArea(customizableArea);
			}
		}
		return succes;
	}

	public void clear() {
		// Goes through removeAllCustomizableAreas so flags and QR count reset together.
		this.removeAllCustomizableAreas();
		fixedAreas.clear();
		uLines.clear();
	}
	
	// -------- setters and getters -------------
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getIdx() {
		return idx;
	}

	public int getQrCodeCount() {
		return qrCodeCount;
	}

	public boolean isCustomizable() {
		return customizable;
	}

	public int getMaxCustomAreas() {
		return maxCustomAreas;
	}

	public int getMaxQRCustomAreas() {
		return maxQRCustomAreas;
	}

	/**
	 * Returns the live list rather than a copy; adding or removing through it skips the cap
	 * checks, the flag list and the QR counter.
	 */
	public ArrayList<CustomizableArea> getCustomizableAreas() {
		return customizableAreas;
	}

	public ArrayList<CustomizableArea> getFixedAreas() {
		return fixedAreas;
	}

	public ArrayList<UUTemplateLine> getuLines() {
		return uLines;
	}

	public ArrayList<Boolean> getUpdatedCustomAreas() {
		return updatedCustomAreas;
	}
	
	/**
	 * Width and height come from the template type, so setTemplateType changes both.
	 */
	public int getWidth() {
		return this.templateType.getWidth();
	}

	public int getHeight() {
		return this.templateType.getHeight();
	}
	
	public void setIdx(int idx) {
		this.idx = idx;
	}
}

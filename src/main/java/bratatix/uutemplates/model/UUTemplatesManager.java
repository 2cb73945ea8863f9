/*
 * Keeps up to MAX_TEMPLATES loaded templates per tag type, in a map the constructor fills with one
 * empty list per known type. Loading reads each file through UUTemplateFilesManager, stores the
 * result under its type's list and renumbers its idx to its position there. The static maps link
 * each tag type to its file-name string and its UUTemplateType, and getTemplateTypeForTypeStr maps
 * a file string back to a type.
 */
package bratatix.uutemplates.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bratatix.uutemplates.persistence.UUTemplateFilesManager;

public class UUTemplatesManager {
	public static final int MAX_TEMPLATES = 4;
	
	public static final Map<UUTagType, String> TEMPLATE_NAMES_IN_FILES = new HashMap<UUTagType, String>();
	static {
		TEMPLATE_NAMES_IN_FILES.put(UUTagType.UUTag_UMA_270, "270");
		TEMPLATE_NAMES_IN_FILES.put(UUTagType.UUTag_UMA_420, "420");
	}
	
	public static final Map<UUTagType, UUTemplateType> TEMPLATE_TYPES = new HashMap<UUTagType, UUTemplateType>();
	static {
		TEMPLATE_TYPES.put(UUTagType.UUTag_UMA_270, new UUTemplateType(UUTagType.UUTag_UMA_270, "2.7\" (264x176)", 264, 176, TEMPLATE_NAMES_IN_FILES.get(UUTagType.UUTag_UMA_270)));
		TEMPLATE_TYPES.put(UUTagType.UUTag_UMA_420, new UUTemplateType(UUTagType.UUTag_UMA_420, "4.2\" (400x300)", 400, 300, TEMPLATE_NAMES_IN_FILES.get(UUTagType.UUTag_UMA_420)));
	}
	
	private HashMap<UUTagType, ArrayList<UUTemplate>> templates = new HashMap<UUTagType, ArrayList<UUTemplate>>();
	
	public UUTemplatesManager() {
		for (UUTemplateType ttype : TEMPLATE_TYPES.values()) {
			templates.put(ttype.getTagType(), new ArrayList<UUTemplate>());
		}
	}
	
	/**
	 * With replace false, new templates are appended after existing ones, and null results are
	 * skipped. A type already holding 4 templates stops loading with TooManyTemplatesException,
	 * and templates added before that stay. Example: files of types 270, 420, 270 get idx 0, 0 and
	 * 1.
	 */
	public synchronized void loadAllTemplatesFromFiles(List<File> files, boolean replace) throws TooManyTemplatesException {
		if (replace) {
			for (ArrayList<UUTemplate> templateLists : templates.values()) {
				templateLists.clear();
			}
		}
		
		for (int i=0; i<files.size(); i++) {
			File file = files.get(i);
			UUTemplate uutemplate = UUTemplateFilesManager.loadUUTemplateFromFile(file, i);
			if (uutemplate != null) {
				ArrayList<UUTemplate> templatesForType = templates.get(uutemplate.getTemplateType().getTagType());
				if (templatesForType.size() >= MAX_TEMPLATES) {
					throw new TooManyTemplatesException();
				}
				uutemplate.setIdx(templatesForType.size());
				templatesForType.add(uutemplate);
			}
		}
	}
	
	public synchronized ArrayList<UUTemplate> getTemplates(UUTagType templateType) {
		// Returns a copy of the list, so callers cannot change the stored list, though the
		// templates inside are shared.
		return new ArrayList<UUTemplate>(templates.get(templateType));
	}
	
	public static final UUTemplateType getTemplateTypeForTypeStr(String typeStr) {
		UUTemplateType templateType = null;
		UUTagType tagType = null;
		
		// Linear search over the file-name strings; compareTo returning 0 means equal strings, and
		// an unmatched string leaves tagType null so null is returned.
		for (UUTagType tType : TEMPLATE_NAMES_IN_FILES.keySet()) {
			if (typeStr.compareTo(TEMPLATE_NAMES_IN_FILES.get(tType)) == 0) {
				tagType = tType;
				break;
			}
		}
		
		if (tagType != null) {
			templateType = TEMPLATE_TYPES.get(tagType);
		}
		
		return templateType;
	}
}

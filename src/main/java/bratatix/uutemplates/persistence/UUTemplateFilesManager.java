/*
 * Reads and writes whole template files as XML under a "utemplate" root. Loading parses the file
 * and builds the template from the root's name, type and customizable attributes. It then adds
 * lines, fixed areas and custom areas through TemplateLineSerializer and
 * CustomizableAreaSerializer. Saving builds the same elements from the template's getters and
 * writes them to the template's file path. Failures surface as a null template or a false result.
 */
package bratatix.uutemplates.persistence;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateLine;
import bratatix.uutemplates.model.UUTemplateType;
import bratatix.uutemplates.model.UUTemplatesManager;

public class UUTemplateFilesManager {

	/**
	 * Collects every elementNodeName element beneath every containerNodeName element, in document
	 * order. getElementsByTagName matches descendants at any depth, not just direct children. If
	 * no container matches, the list is empty.
	 */
	private static List<Element> getElements(Element rootElement, String containerNodeName, String elementNodeName) {
		List<Element> elementsList = new LinkedList<Element>();
		NodeList nodeList = rootElement.getElementsByTagName(containerNodeName);
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node nElemntsContainer = nodeList.item(i);
			if (nElemntsContainer instanceof Element) {
				Element elements = (Element) nElemntsContainer;
				NodeList nElementsList = elements.getElementsByTagName(elementNodeName);
				for (int j = 0; j < nElementsList.getLength(); j++) {
					if (nElementsList.item(j) instanceof Element) {
						Element element = (Element) nElementsList.item(j);
						elementsList.add(element);
					}
				}
			}
		}
		return elementsList;
	}
	
	/**
	 * Returns null when the file cannot be read or parsed, and any partly built template is
	 * dropped in that case. A NumberFormatException from the serializers is not caught here and
	 * reaches the caller.
	 */
	public static UUTemplate loadUUTemplateFromFile(File file, int index) {
		UUTemplate utemplate = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from template files
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			
			Element rootElement = doc.getDocumentElement();

			String templateTypeStr = rootElement.getAttribute("type");
			// The root's type string is turned into a template type by UUTemplatesManager; saving
			// writes it back through TEMPLATE_NAMES_IN_FILES.
			UUTemplateType templateType = UUTemplatesManager.getTemplateTypeForTypeStr(templateTypeStr);
			String name = rootElement.getAttribute("name");
			// Only "true", in any letter case, yields a customizable template; any other value
			// yields false.
			boolean customizable = Boolean.parseBoolean(rootElement.getAttribute("customizable"));
			// The absolute path is stored with the template, and saveUUTemplate later writes to
			// the template's getFilePath().
			utemplate = new UUTemplate(name, templateType, customizable, index, file.getAbsolutePath());
			
			CustomizableAreaSerializer customAreasSerializer = new CustomizableAreaSerializer();
			TemplateLineSerializer uTLineSerializer = new TemplateLineSerializer();
			
			// Lines, then fixed areas, then custom areas are added, each in document order.
			// Containers are found by name, so their order in the file does not matter.
			List<Element> linesElements = getElements(rootElement, "lines", "line");
			for (Element line : linesElements) {
				UUTemplateLine templateLine = uTLineSerializer.createLineFromNode(line, utemplate);
				utemplate.addLine(templateLine);
			}
			
			List<Element> fixedAreasElements = getElements(rootElement, "fixedareas", "area");
			for (Element areaNode : fixedAreasElements) {
				CustomizableArea customArea = customAreasSerializer.createAreaFromNode(areaNode, utemplate);
				utemplate.addFixedArea(customArea);
			}
			
			List<Element> customAreasElements = getElements(rootElement, "customareas", "area");
			for (Element areaNode : customAreasElements) {
				CustomizableArea customArea = customAreasSerializer.createAreaFromNode(areaNode, utemplate);
				utemplate.addCustomizableArea(customArea);
			}
		} catch (SAXException | IOException | ParserConfigurationException e) {
			utemplate = null;
		}

		return utemplate;
	}

	/**
	 * Returns false when the template could not be written.
	 */
	public static boolean saveUUTemplate(UUTemplate uutemplate) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.newDocument();
	
			Element utemplateElement = doc.createElement("utemplate");
			utemplateElement.setAttribute("name", uutemplate.getTitle());
			// The type is written by its file name, which loading turns back into a type through
			// getTemplateTypeForTypeStr. Width and height are taken from the template type.
			utemplateElement.setAttribute("type", UUTemplatesManager.TEMPLATE_NAMES_IN_FILES.get(uutemplate.getTemplateType().getTagType()));
			utemplateElement.setAttribute("width", Integer.toString(uutemplate.getTemplateType().getWidth()));
			utemplateElement.setAttribute("height", Integer.toString(uutemplate.getTemplateType().getHeight()));
			utemplateElement.setAttribute("customizable", Boolean.toString(uutemplate.isCustomizable()));
			doc.appendChild(utemplateElement);
			
			CustomizableAreaSerializer customAreasSerializer = new CustomizableAreaSerializer();
			TemplateLineSerializer uTLineSerializer = new TemplateLineSerializer();
			
			// The containers go out as lines, customareas, fixedareas. Because the loader finds
			// each by name, this differs from the load order without effect.
			Element fixedLinesElement = doc.createElement("lines");
			for (UUTemplateLine line : uutemplate.getuLines()) {
				fixedLinesElement.appendChild(uTLineSerializer.serializeUTemplateLine(line, doc));
			}
			utemplateElement.appendChild(fixedLinesElement);
			
			Element customareasElement = doc.createElement("customareas");
			for (CustomizableArea area : uutemplate.getCustomizableAreas()) {
				customareasElement.appendChild(customAreasSerializer.serializeCustomizableArea(area, doc));
			}
			utemplateElement.appendChild(customareasElement);
			
			Element fixedareasElement = doc.createElement("fixedareas");
			for (CustomizableArea area : uutemplate.getFixedAreas()) {
				fixedareasElement.appendChild(customAreasSerializer.serializeCustomizableArea(area, doc));
			}
			utemplateElement.appendChild(fixedareasElement);
			
			DOMSource source = new DOMSource(doc);
			// The writer opens and truncates the target file before the transform runs.
			// Try-with-resources closes it even when transform throws, and the method then returns
			// false.
			try (FileWriter writer = new FileWriter(new File(uutemplate.getFilePath()), StandardCharsets.UTF_8)) {
				StreamResult result = new StreamResult(writer);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.transform(source, result);
			}
		} catch (ParserConfigurationException | IOException | TransformerException e) {
			// Parser, I/O and transform failures are printed and reported only through the false
			// result.
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

/*
 * Drives a JavaFX editor and viewer for a UUTemplate: the template's elements are drawn into
 * previewPane as element views, and this controller, acting as their delegate, tracks which one is
 * selected and mirrors its position, size, value and sub-type into the side-panel fields. Every
 * change to the set of elements (adding, converting, deleting, clearing) edits the UUTemplate
 * model first, then calls refreshTemplate to rebuild all views, then reselects the affected model
 * element by identity, because the rebuild replaces the previous view objects. Whether an area
 * counts as customizable or fixed comes from membership in two lists refreshed from the template.
 * In read-only mode the toolbars are emptied, and interaction is enabled for customizable areas
 * but not for lines.
 */
package bratatix.wp.view;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

import javax.xml.bind.ValidationException;

import bratatix.utils.view.ValidationView;
import bratatix.utils.view.ViewUtils;
import bratatix.uutemplates.controller.desktop.DesktopTemplatePreviewGenerator;
import bratatix.uutemplates.model.BarcodeCustomizableArea;
import bratatix.uutemplates.model.CustomizableArea;
import bratatix.uutemplates.model.ImageCustomizableArea;
import bratatix.uutemplates.model.LineOrientation;
import bratatix.uutemplates.model.QRCodeCustomizableArea;
import bratatix.uutemplates.model.TextCustomizableArea;
import bratatix.uutemplates.model.UUBCType;
import bratatix.uutemplates.model.UURegionType;
import bratatix.uutemplates.model.UUTemplate;
import bratatix.uutemplates.model.UUTemplateElement;
import bratatix.uutemplates.model.UUTemplateLine;
import bratatix.uutemplates.persistence.UUTemplateFilesManager;
import bratatix.uutemplates.view.desktop.CustomizableAreaView;
import bratatix.uutemplates.view.desktop.CustomizableAreaViewDelegate;
import bratatix.uutemplates.view.desktop.UUTemplateBarcodeView;
import bratatix.uutemplates.view.desktop.UUTemplateElementView;
import bratatix.uutemplates.view.desktop.UUTemplateImageCustomizableAreaView;
import bratatix.uutemplates.view.desktop.UUTemplateLineView;
import bratatix.uutemplates.view.desktop.UUTemplateTextView;
import bratatix.wp.controller.DevicesController;
import bratatix.wp.controller.MessageController;

/**
 * Implements CustomizableAreaViewDelegate so element views report clicks and drags back through
 * areaClicked and areaMoved; refreshTemplate registers this controller on each view via
 * setUserInteractionEnabled.
 */
public abstract class TemplateViewController extends ViewControllerWithNavController implements
        CustomizableAreaViewDelegate {
    /**
     * CSS classes added to element nodes in refreshTemplate and to labelAreaSelected in
     * setCurrentArea to mark an element's role.
     */
    protected static final String CSS_CLASS_CUSTOM_AREA = "customizable-area";
    protected static final String CSS_CLASS_FIXED_AREA = "fixed-area";
    protected static final String CSS_CLASS_LINE = "line-area";
    protected static final String CSS_CLASS_LABEL_CUSTOM_AREA = "label-selected-custom-area";
    protected static final String CSS_CLASS_LABEL_FIXED_AREA = "label-selected-fixed-area";
    protected static final Color COLOR_SHADOW_CUSTOM_AREA = Color.BLUE;
    protected static final Color COLOR_SHADOW_FIXED_AREA = Color.GREEN;
    
    /**
     * Defaults for newly created areas: a rectangle at the origin with these width and height
     * values, holding the placeholder content.
     */
    private static final String DEFAULT_TEXT = "TEXT";
    private static final int DEFAULT_TEXT_W = 32;
    private static final int DEFAULT_TEXT_H = 16;
    private static final String DEFAULT_QR_CODE = "QR CODE";
    private static final int DEFAULT_QR_CODE_W = 88;
    private static final int DEFAULT_QR_CODE_H = 88;
    private static final String DEFAULT_BC_CODE = "000000000000";
    private static final int DEFAULT_BC_CODE_W = 115;
    private static final int DEFAULT_BC_CODE_H = 16;
    /**
     * New lines start at (2, 2); the length becomes the rectangle's height for vertical lines and
     * its width for horizontal ones, with the other dimension set to 1.
     */
    private static final int DEFAULT_LINE_LENGTH = 50;
    private static final int DEFAULT_LINE_X = 2;
    private static final int DEFAULT_LINE_Y = 2;
    
    private static final UUBCType DEFAULT_BC_TYPE = UUBCType.CODE128;

    /**
     * Model being edited; every button handler mutates it directly and then rebuilds the views
     * from it.
     */
    protected UUTemplate uTemplate;
    protected MessageController messageController;
    protected DevicesController devicesController;
    /**
     * Selected element view, or null; replaced only through setCurrentArea so the selection
     * highlight and side panel stay in step.
     */
    protected UUTemplateElementView currentElementView;

    @FXML
    protected Pane previewPane;
    @FXML
    protected TextField input;
    @FXML
    protected Label labelIndex;
    @FXML
    protected Label labelSize;
    @FXML
    protected Label labelAreaSelected;
    @FXML
    protected Label labelName;
    @FXML
    protected Pane containerToolBar;
    @FXML
    protected Pane containerAreaParams;
    @FXML
    protected Pane containerLeftToolBar;
    @FXML
    protected TextField textFieldX;
    @FXML
    protected TextField textFieldY;
    @FXML
    protected TextField textFieldW;
    @FXML
    protected TextField textFieldH;
    @FXML
    protected Label labelW;    
    @FXML
    protected Label labelH;
    @FXML
    protected RadioButton radioFixed;
    @FXML
    protected RadioButton radioCustomizable;
    @FXML
    protected Pane containerInput;
    @FXML
    protected Button btnSource;
    @FXML
    protected Label labelTitle;
    @FXML
    protected ComboBox<String> selectAreaSubType;

    /**
     * Replaced from the template on each refresh; isAreaCustomizable and isAreaFixed test
     * membership here, so an area's role is whichever list currently holds it. In read-only mode
     * fixedAreas is left empty.
     */
    protected ArrayList<CustomizableArea> customizableAreas;
    protected ArrayList<CustomizableArea> fixedAreas;
    /**
     * Views produced by the last refreshTemplate; null until the first refresh, so getElementView
     * must not run before initialize.
     */
    private List<UUTemplateElementView> templateElementViews;
    private boolean editable;

    public TemplateViewController(NavigationController nav, UUTemplate uTemplate, boolean editable) {
        super(nav);
        this.uTemplate = uTemplate;
        this.currentElementView = null;
        this.customizableAreas = new ArrayList<CustomizableArea>();
        this.fixedAreas = new ArrayList<CustomizableArea>();
        
        this.editable = editable;
        this.templateElementViews = null;
    }

    public void initialize() {
        labelIndex.setText(Integer.toString(this.uTemplate.getIdx()));
        labelSize.setText(this.uTemplate.getTemplateType().getTitle());
        labelName.setText(this.uTemplate.getTitle());
        
        if (!editable) {
            containerToolBar.getChildren().clear();
            containerLeftToolBar.getChildren().clear();
        }
        
        refreshTemplate();
    }
    
    protected void refreshTemplate() {
        DesktopTemplatePreviewGenerator prevGenerator = new DesktopTemplatePreviewGenerator(1);
        
        // Rebuilds the preview from the model; the returned views are new objects, so any earlier
        // currentElementView is no longer part of this list.
        this.templateElementViews = prevGenerator.fillCanvas(this.uTemplate, this.previewPane, true, true, true, false, true);
        this.customizableAreas = this.uTemplate.getCustomizableAreas();
        if (editable) {
            this.fixedAreas = this.uTemplate.getFixedAreas();
        }
        else {
            this.fixedAreas = new ArrayList<CustomizableArea>();
        }
        String cssCls = "";
        boolean isFixed = false;
        boolean isCustom = false;
        for (UUTemplateElementView elementView : this.templateElementViews) {
            if (elementView instanceof CustomizableAreaView) {
                CustomizableAreaView cav = (CustomizableAreaView)elementView;
                isCustom = isAreaCustomizable(cav);
                if (isCustom) {
                    cssCls = CSS_CLASS_CUSTOM_AREA;
                }
                // Checked after the customizable test, so if an area were in both lists the fixed
                // class would win.
                isFixed = isAreaFixed(cav);
                if (isFixed) {
                    cssCls = CSS_CLASS_FIXED_AREA;
                }
            }
            else if (elementView instanceof UUTemplateLineView) {
                // Nothing carries over from the area before the line.
                isCustom = false;
                cssCls = CSS_CLASS_LINE;
                // In edit mode lines are recolored orange and redrawn so the new stroke shows.
                if (editable) {
                    ((UUTemplateLineView) elementView).setStrokeColor(Color.ORANGE);
                    elementView.refreshContent();
                }
            }
            
            // Equivalent to editable || isCustom: the editor enables every element, read-only mode
            // only customizable areas.
            boolean isEditable = editable ? editable : isCustom;            
            // Drag limits span the whole template, from (0, 0) to its width and height, with this
            // controller as the delegate for click and move callbacks.
            elementView.setUserInteractionEnabled(isEditable, this, 0, 0, this.uTemplate.getWidth(), this.uTemplate.getHeight());
            // Only interactive nodes get a role class, so read-only fixed areas and lines keep the
            // default look.
            if (isEditable) {
                elementView.getNode().getStyleClass().add(cssCls);
            }
        }
        
        // Clears the selection, since the previously selected view was discarded; callers that
        // want a selection call setCurrentArea after this returns.
        setCurrentArea((UUTemplateElement)null);
    }

    /**
     * Handles a toggle of the fixed/updatable radio pair for the selected area. The template's
     * change methods do the model move; on refusal the opposite radio is reselected so the
     * controls match the unchanged model. On success the views are rebuilt and the same model
     * area, captured in oldCurrent before the rebuild, is selected again.
     */
    public void areaTypeChanged() {
        if (currentElementView != null) {
            boolean succes = false;
            String message = "";
            CustomizableArea oldCurrent = null;
            if (currentElementView instanceof CustomizableAreaView) {
                CustomizableAreaView cav = (CustomizableAreaView)currentElementView;
                if (radioCustomizable.isSelected()) {
                    if (isAreaFixed(cav)) {
                        succes = this.uTemplate.changeFixedAreaToCustomizable(cav.getCustomizableArea());
                        if (succes) {
                            oldCurrent = cav.getCustomizableArea();
                        }
                        else {
                            message = "Area can't be changed to updatable";
                            radioFixed.setSelected(true);
                        }
                    }
                }
                else {
                    // Converted only when the area is currently customizable; selecting Fixed for
                    // an area already fixed leaves succes false.
                    if (radioFixed.isSelected() && isAreaCustomizable(cav)) {
                        succes = this.uTemplate.changeCustomizableAreaToFixed(cav.getCustomizableArea());
                        if (succes) {
                            oldCurrent = cav.getCustomizableArea();
                        }
                        else {
                            message = "Area can't be changed to fixed";
                            radioCustomizable.setSelected(true);
                        }
                    }
                }
            }
            
            if (succes) {
                this.refreshTemplate();
                if (oldCurrent != null) {
                    setCurrentArea(oldCurrent);
                }
            }
            else {
                ValidationView.displayErrorMessage("Error", message);
            }                
        }
    }

    /**
     * Writes the input text into the selected area. setValue returns a non-zero code for rejected
     * text, which shows the generic "Invalid input" message, or throws ValidationException, whose
     * message is appended to the dialog text. Success marks the field as successful and redraws
     * the area.
     */
    public void btnSetInputPressed() {
        int error = 0;
        String errorStr = "Invalid input";
        if (currentElementView != null && currentElementView instanceof CustomizableAreaView) {
            CustomizableAreaView cav = (CustomizableAreaView)currentElementView;
            try {
                error =  cav.getCustomizableArea().setValue(input.getText());
                if (error == 0) {
                    ValidationView.setTextFieldHasError(input, false);
                     ValidationView.setTextFieldIsSuccessful(input, true);     
                    cav.refreshContent();
                }
            } catch (javax.xml.bind.ValidationException e) {
                // Any non-zero value routes into the shared error display below.
                error = 1;
                errorStr = "Please review the following errors:\n" + e.getMessage();
            }
            
            if (error != 0) {
                ValidationView.setTextFieldIsSuccessful(input, false);
                ValidationView.setTextFieldHasError(input, true);
                ValidationView.displayErrorMessage("Error Setting Content", errorStr);
            }
        }
    }

    @Override
    public void areaClicked(UUTemplateElementView elementView) {
        // Clears the success or error styling left on the input by a previous set.
        ValidationView.setTextFieldClean(input);
        this.setCurrentArea(elementView);
    }

    @Override
    public void areaMoved(UUTemplateElementView elementView) {
        // Dragging only changes position, so just X and Y are refreshed.
        setXYTextFields(elementView);
    }
    
    /**
     * Non-area views such as lines are never customizable; membership uses the list refreshed by
     * refreshTemplate.
     */
    public boolean isAreaCustomizable(UUTemplateElementView cav) {
        if (cav instanceof CustomizableAreaView) {
            return this.customizableAreas.contains(((CustomizableAreaView)cav).getCustomizableArea());
        }
        else {
            return false;
        }
    }
    
    public boolean isAreaFixed(UUTemplateElementView cav) {
        if (cav instanceof CustomizableAreaView) {
            return this.fixedAreas.contains(((CustomizableAreaView)cav).getCustomizableArea());
        }
        else {
            return false;
        }
    }

    /**
     * Applies the X, Y, W and H fields to the selected element. X must be within 0..template width
     * and Y within 0..template height; the size limits then shrink so the element ends inside the
     * template. Example: width 200 and X 150 allow W from 1 to 50. Position is written only after
     * the size passed, so a bad size leaves the element where it was.
     */
    public void sizeTextFieldChanged() {
        if (currentElementView != null) {
            Integer x = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldX, 0, this.uTemplate.getWidth());
            Integer y = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldY, 0, this.uTemplate.getHeight());
            // With an invalid X or Y nothing at all is changed.
            if (x != null && y != null) {
                boolean error = false;
                if (currentElementView instanceof CustomizableAreaView) {
                    CustomizableAreaView cav = (CustomizableAreaView) currentElementView;
                    CustomizableArea area = cav.getCustomizableArea();             
                    Integer w = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldW, 1, this.uTemplate.getWidth() - x.intValue());
                    Integer h = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldH, 1, this.uTemplate.getHeight() - y.intValue());
                    if (w != null && h != null) {
                        area.getRectangle().setWidth(w.intValue());
                        area.getRectangle().setHeight(h.intValue());
                    }
                    else {
                        error = true;
                    }
                }
                else if (currentElementView instanceof UUTemplateLineView) {
                    UUTemplateLineView lineView = (UUTemplateLineView) currentElementView;
                    Integer w;
                    // A line has a single size: horizontal lines are limited by the width
                    // remaining from X, vertical ones by the height remaining from Y, e.g. height
                    // 100 and Y 70 allow a length of 1 to 30.
                    if (lineView.getLine().getOrientation() == LineOrientation.HORIZONTAL) {
                        w = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldW, 1, this.uTemplate.getWidth() - x.intValue());
                    }
                    else {
                        w = ValidationView.validateAndGetIntegerTextFieldMinMax(textFieldW, 1, this.uTemplate.getHeight() - y.intValue());
                    }
                    if (w != null) {
                        lineView.getLine().setLength(w.intValue());
                    }
                    else {
                        error = true;
                    }
                }
                
                // Views of any other type skip both branches, leaving error false, so only their
                // position is updated.
                if (!error) {
                    currentElementView.getTemplateElement().getRectangle().setX(x.intValue());
                    currentElementView.getTemplateElement().getRectangle().setY(y.intValue());
                    currentElementView.refreshContent();
                }
            }
        }
    }

    /**
     * Fills the sub-type box for the selected area: barcode views list barcode types, text views
     * list fonts, and anything else leaves the list empty and the box disabled. The area's stored
     * index chooses the shown value, so it must be a valid index into that list.
     */
    public void setUpComboBoxAreaSubTypeForCurrentArea() {
        EventHandler<ActionEvent> handler = selectAreaSubType.getOnAction();
        // Temporarily removes handler to prevent it from firing while changing attributes
        selectAreaSubType.setOnAction(null);

        List<String> values = new LinkedList<String>();
        int selectedItem = 0;
        if (currentElementView != null) {
            if (currentElementView instanceof CustomizableAreaView) {
                CustomizableAreaView cav = (CustomizableAreaView) currentElementView;
                selectedItem = cav.getCustomizableArea().getSubTypeIndex();
                if (currentElementView instanceof UUTemplateBarcodeView) {
                    values = BarcodeCustomizableArea.uubarcodeStrings;
                }
                else if (currentElementView instanceof UUTemplateTextView) {
                    values = TextCustomizableArea.uufontStrings;
                }
            }
        }

        selectAreaSubType.getItems().clear();

        if (values.size() > 0) {
            selectAreaSubType.getItems().addAll(values);
            selectAreaSubType.setValue(values.get(selectedItem));
            selectAreaSubType.setDisable(false);
        } else {
            selectAreaSubType.setDisable(true);
        }

        // Restores the handler saved above so later user picks fire it again.
        selectAreaSubType.setOnAction(handler);
    }

    /**
     * Stores the chosen list position as the area's sub-type index, the same index
     * setUpComboBoxAreaSubTypeForCurrentArea reads back to show the value.
     */
    public void selectAreaSubTypeChanged() {
        if (currentElementView != null) {
            if (currentElementView instanceof CustomizableAreaView) {
                CustomizableAreaView cav = (CustomizableAreaView) currentElementView;
                cav.getCustomizableArea().setSubTypeIndex(selectAreaSubType.getSelectionModel().getSelectedIndex());
                currentElementView.refreshContent();
            }
        }
    }
    
    /**
     * Checks the template-wide limits for updatable areas: the total count against
     * UUTemplate.MAX_CUSTOM_AREAS and, for QR regions, that no QR code is present yet. Each
     * failing rule appends a line to msg, so both reasons can appear in one dialog.
     */
    private boolean validateCanCreateNewCustomizableArea(UURegionType regionType, boolean displayError) {
        String msg = "Can't add area:";
        boolean canAdd = true;
        
        if (this.uTemplate.getCustomizableAreas().size() >= UUTemplate.MAX_CUSTOM_AREAS) {
            canAdd = false;
            msg += "\nThe template can't contain more than 8 updatable areas.";  
        }
        if (regionType == UURegionType.UURT_QR) {
            if (this.uTemplate.getQrCodeCount() > 0) {
                canAdd = false;
                msg += "\nThe template can't contain more than 1 QR Code updatable areas.";          
            }
        }
        
        // Non-short-circuit &, but both operands are plain booleans, so the result matches &&.
        if (!canAdd & displayError) {
            ValidationView.displayErrorMessage("Can't add area", msg);
        }
        
        return canAdd;
    }
    
    /**
     * Updatable creators check the limits first; the fixed creators below add their area without
     * any limit check.
     */
    public void btnCreateUpdatableTextPressed() {
        if (!this.validateCanCreateNewCustomizableArea(UURegionType.UURT_TEXT, true)) {
            return;
        }

        // The new area sits at the origin with the default size and placeholder text.
        TextCustomizableArea textArea = new TextCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_TEXT_W, DEFAULT_TEXT_H), "Text Area", DEFAULT_TEXT);
        this.uTemplate.addCustomizableArea(textArea);
        
        this.refreshTemplate();
        this.setCurrentArea(textArea);
    }

    public void btnCreateUpdatableBarcodePressed() {
        if (!this.validateCanCreateNewCustomizableArea(UURegionType.UURT_BC, true)) {
            return;
        }
        
        BarcodeCustomizableArea bcArea = new BarcodeCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_BC_CODE_W, DEFAULT_BC_CODE_H), "Barcode", DEFAULT_BC_CODE, DEFAULT_BC_TYPE);
                this.uTemplate.addCustomizableArea(bcArea);

        this.refreshTemplate();
        this.setCurrentArea(bcArea);
    }

    public void btnCreateUpdatableQRcodePressed() {
        if (!this.validateCanCreateNewCustomizableArea(UURegionType.UURT_QR, true)) {
            return;
        }

        QRCodeCustomizableArea qrArea = new QRCodeCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_QR_CODE_W, DEFAULT_QR_CODE_H), "QR Code", DEFAULT_QR_CODE);
        this.uTemplate.addCustomizableArea(qrArea);
        
        this.refreshTemplate();
        this.setCurrentArea(qrArea);
    }    
    
    
    
    /**
     * Same defaults as the updatable variants, but registered with addFixedArea.
     */
    public void btnCreateFixedTextPressed() {
        TextCustomizableArea textArea = new TextCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_TEXT_W, DEFAULT_TEXT_H), "Text Area", DEFAULT_TEXT);
        this.uTemplate.addFixedArea(textArea);
        
        this.refreshTemplate();
        this.setCurrentArea(textArea);
    }

    public void btnCreateFixedBarcodePressed() {
        BarcodeCustomizableArea bcArea = new BarcodeCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_BC_CODE_W, DEFAULT_BC_CODE_H), "Barcode", DEFAULT_BC_CODE, DEFAULT_BC_TYPE);
        this.uTemplate.addFixedArea(bcArea);

        this.refreshTemplate();
        this.setCurrentArea(bcArea);
    }

    public void btnCreateFixedQRcodePressed() {
        QRCodeCustomizableArea qrArea = new QRCodeCustomizableArea(this.uTemplate, new Rectangle(0, 0, DEFAULT_QR_CODE_W, DEFAULT_QR_CODE_H), "QR Code", DEFAULT_QR_CODE);
        this.uTemplate.addFixedArea(qrArea);
        
        this.refreshTemplate();
        this.setCurrentArea(qrArea);
    } 
    
    /**
     * Shared by both line buttons: add, rebuild, then select the new line's fresh view.
     */
    private void addLineToTemplate(UUTemplateLine line) {
        this.uTemplate.addLine(line);
        
        this.refreshTemplate();
        this.setCurrentArea(line);
    }
    
    
    public void btnCreateVerticalLinePressed() {
        UUTemplateLine line = new UUTemplateLine(this.uTemplate, new Rectangle(DEFAULT_LINE_X, DEFAULT_LINE_Y, 1, DEFAULT_LINE_LENGTH), LineOrientation.VERTICAL);
        this.addLineToTemplate(line);
    }

    public void btnCreateHorizontalLinePressed() {
        UUTemplateLine line = new UUTemplateLine(this.uTemplate, new Rectangle(DEFAULT_LINE_X, DEFAULT_LINE_Y, DEFAULT_LINE_LENGTH, 1), LineOrientation.HORIZONTAL);
        this.addLineToTemplate(line);
    }
    
    
    /**
     * Creates a fixed image area from a chosen file. The area starts with a 0x0 rectangle only to
     * load the image, then is sized to the image with each side clamped separately to the
     * template: a 300x100 image on a 200x150 template gets 200x100, so the aspect ratio can
     * change. Cancelling the chooser returns null and nothing is added.
     */
    public void btnCreateFixedImagePressed() {
        FileChooser fileChooser = ViewUtils.getImageFileChooser();
        File imageFile = fileChooser.showOpenDialog(previewPane.getScene().getWindow());
        if (imageFile != null) {
            double h = 0.0;
            double w = 0.0;
            ImageCustomizableArea imageCustomArea = new ImageCustomizableArea(this.uTemplate, new Rectangle(0, 0, w, h), "Image", null);
            imageCustomArea.setImageFile(imageFile);

            Image image = imageCustomArea.getImage();
            h = image.getHeight() > this.uTemplate.getHeight() ? this.uTemplate.getHeight() : image.getHeight();
            w = image.getWidth() > this.uTemplate.getWidth() ? this.uTemplate.getWidth() : image.getWidth();
            imageCustomArea.setRectangle(new Rectangle(0,0,w,h));
            
            this.uTemplate.addFixedArea(imageCustomArea);

            this.refreshTemplate();
            this.setCurrentArea(imageCustomArea);
        }
    }
    
    /**
     * Replaces the file shown by the selected image area; ignored for any other selection or when
     * the chooser is cancelled.
     */
    public void btnSourcePressed() {
        if (currentElementView != null && currentElementView instanceof UUTemplateImageCustomizableAreaView) {
            FileChooser fileChooser = ViewUtils.getImageFileChooser();
            File imageFile = fileChooser.showOpenDialog(previewPane.getScene().getWindow());
            if (imageFile != null) {
                UUTemplateImageCustomizableAreaView imageCustomizableAreaView = 
                        (UUTemplateImageCustomizableAreaView)currentElementView;
                
                imageCustomizableAreaView.setImageFile(imageFile);
                imageCustomizableAreaView.refreshContent();
            }
        }
    }
    
    /**
     * Linear search by reference equality (==), not equals, so the argument must be the same
     * instance the template holds; returns null when none matches.
     */
    private UUTemplateElementView getElementView(UUTemplateElement elementArea) {
        UUTemplateElementView cav = null;
        for (UUTemplateElementView elementView : this.templateElementViews) {
            if (elementView.getTemplateElement() == elementArea) {
                cav = elementView;
                break;
            }
        }
        return cav;
    }
    
    /**
     * Lets callers select by model element after a rebuild, when the old view objects are gone.
     */
    private void setCurrentArea(UUTemplateElement elementArea) {
        setCurrentArea(getElementView(elementArea));
    }
    
    /**
     * Moves the selection and resets the side panel to match it. The previous view is deselected
     * and, if fixed, sent to the back so it sits below other areas; the new one is brought to the
     * front. currentElementView is assigned only at the end, so isAreaFixed above checks the
     * outgoing view, and the combo setup, which reads currentElementView, runs last.
     */
    private void setCurrentArea(UUTemplateElementView elementView) {
        // Cleared first so the custom and fixed label classes never accumulate across selections.
        labelAreaSelected.getStyleClass().clear();
        
        if (currentElementView != null) {
            currentElementView.setSelected(false);
            if (isAreaFixed(currentElementView)) {
                currentElementView.getNode().toBack();
            }
        }
        
        if (elementView != null) {
            elementView.setSelected(true);
            elementView.getNode().toFront();
            if (elementView instanceof CustomizableAreaView) {
                CustomizableAreaView cav = (CustomizableAreaView)elementView;
                // Value input is enabled for any area, even in read-only mode, so content can be
                // set without editing rights.
                containerInput.setDisable(false);               
                input.setText(cav.getCustomizableArea().getValue());  
                String areaType = "";
                boolean isCustom = isAreaCustomizable(cav);
                if (isCustom) {
                    labelAreaSelected.getStyleClass().add(CSS_CLASS_LABEL_CUSTOM_AREA);
                    areaType = " [Updatable]";
                }
                boolean isFixed = isAreaFixed(cav);
                if (isFixed) {
                    labelAreaSelected.getStyleClass().add(CSS_CLASS_LABEL_FIXED_AREA);
                    areaType = " [Fixed]";
                }
                
                labelAreaSelected.setText(cav.getCustomizableArea().getTypeInString() + areaType);
                
                if (editable) {
                    containerAreaParams.setDisable(false);                
                    selectAreaSubType.setDisable(false);
                    radioCustomizable.setDisable(false);    
                    radioFixed.setDisable(false);
                    
                    textFieldW.setText(Integer.toString((int)cav.getCustomizableArea().getRectangle().getWidth()));
                    textFieldH.setText(Integer.toString((int)cav.getCustomizableArea().getRectangle().getHeight()));
                    
                    setUpWHInputs(true);
                    
                    // Syncs the radio pair with the list that currently holds the area.
                    if (isFixed) {
                        radioFixed.setSelected(true);
                    }
                    else if (isCustom){
                        radioCustomizable.setSelected(true);
                    } 
                    
                    // Image areas cannot switch role or take typed input; their content comes from
                    // btnSource instead.
                    if (cav instanceof UUTemplateImageCustomizableAreaView) {
                        radioFixed.setDisable(true);
                        radioCustomizable.setDisable(true);
                        containerInput.setDisable(true);
                        btnSource.setVisible(true);
                    }
                    else {
                        btnSource.setVisible(false);
                    }
                }                
            }
            else if (elementView instanceof UUTemplateLineView) {
                // Lines have no value or role switch: Fixed is forced on, both radios are locked,
                // and W shows the length with H hidden.
                if (editable) {
                    containerAreaParams.setDisable(false);
                    UUTemplateLineView lineView = (UUTemplateLineView)elementView;

                    radioFixed.setSelected(true);
                    radioFixed.setDisable(true);
                    radioCustomizable.setDisable(true);
                    setUpWHInputs(false);
                    textFieldW.setText(Integer.toString((int)lineView.getLine().getLength()));
                    labelAreaSelected.setText("Line");
                    input.setText("");
                    containerInput.setDisable(true);
                }
            }
            // Position fields are filled for every selected view, in either mode.
            setXYTextFields(elementView);
        }
        else {
            // With no selection all fields are blanked and the parameter panel disabled.
            textFieldX.setText("");
            textFieldY.setText("");
            textFieldW.setText("");
            textFieldH.setText("");
            labelAreaSelected.setText("-");
            input.setText("");
            selectAreaSubType.getItems().clear();
            containerAreaParams.setDisable(true);
        }
        currentElementView = elementView;
        setUpComboBoxAreaSubTypeForCurrentArea();
    }
    
    /**
     * Coordinates are doubles cast to int, so 12.7 shows as 12.
     */
    private void setXYTextFields(UUTemplateElementView elementView) {
        textFieldX.setText(Integer.toString((int)elementView.getTemplateElement().getRectangle().getX()));
        textFieldY.setText(Integer.toString((int)elementView.getTemplateElement().getRectangle().getY()));
    }
    
    /**
     * Rectangular areas show Width and Height; lines show only W, relabelled Length, matching how
     * sizeTextFieldChanged reads them.
     */
    private void setUpWHInputs(boolean isRectangular) {
        labelH.setVisible(isRectangular);
        textFieldH.setVisible(isRectangular);
        String wText;
        if (isRectangular) {
            wText = "Width";
        }
        else {
            wText = "Length";            
        }
        labelW.setText(wText);
        textFieldW.setPromptText(wText);
    }
    
    /**
     * Rebuilds only if the template reports a removal; the rebuild also clears the selection.
     */
    public void btnDeleteCurrentElementPressed() {
        if (currentElementView != null && this.uTemplate.removeTemplateElement(currentElementView.getTemplateElement())) {
            this.refreshTemplate();
        }
    }
    
    /**
     * Asks for confirmation first since clearing can't be undone; the selection is dropped before
     * the rebuild.
     */
    public void btnClearTemplatePressed() {
        if (ValidationView.displayConfirmationDialogAndGetResult("Clear Template", 
                "All elements in the Template will be removed. This operation can't be undone.", "Continue?")) {
            uTemplate.clear();
            setCurrentArea((UUTemplateElementView)null);
            this.refreshTemplate();
        }
    }
    
    /**
     * Reports failure with the template's file path; a successful save shows nothing.
     */
    public void btnSavedPressed() {
        if (!UUTemplateFilesManager.saveUUTemplate(this.uTemplate)) {
            ValidationView.displayErrorMessage("Error", "The template could not be saved to " + this.uTemplate.getFilePath());
        }
    }
}

package bratatix.wp.view;

import bratatix.uutemplates.model.UUTemplate;

public class EditTemplateViewController extends TemplateViewController {

  public EditTemplateViewController(NavigationController nav, UUTemplate uTemplate) {
    super(nav, uTemplate, true);
  }

  @Override
  public void initialize() {
    // The title is set after super.initialize so it wins over anything the base sets.
    super.initialize();
    labelTitle.setText("Edit Template");
  }

  /**
   * Nothing to refresh: reloads leave the edited fields as they are.
   */
  @Override
  public void doReloadView() {}

  /**
   * Opens the view to pick an end device and send this template to it.
   */
  public void btnSendToTagPressed() {
    getNavController().showSelectEDandSendTemplateView(uTemplate);
  }
}

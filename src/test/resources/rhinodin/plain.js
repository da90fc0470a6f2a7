_application.setMainWindow(new com.vaadin.ui.Window(_application.getTheme() + ' ' + g + ' ' + (typeof _locator)));

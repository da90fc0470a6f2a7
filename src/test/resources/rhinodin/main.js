var w = new com.vaadin.ui.Window(greeting + ', ' + who);
w.addComponent(new com.vaadin.ui.Label(_request.getPathInfo() + ' ' + (_locator === _application) + ' ' + (_log != null)
        + ' ' + _session.equals(_vaadinContext.getHttpSession()) + ' ' + (_servletContext != null) + ' [' + _path + ']'));
_application.setMainWindow(w);
w;

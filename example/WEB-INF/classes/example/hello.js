// Builds the main window: a text field, a button and a result label.
// Wrapped in a function: top-level variables go into the javax.script bindings, where a Java
// class such as RI would be kept as a plain java.lang.Class object.
(function () {
    var RI = Packages.net.sf.dorvitia.rhinodin.RI;
    var greeter = _locator.getBean('greeter');

    var window = new com.vaadin.ui.Window('Rhinodin example');
    var name = RI.tabIndex(new com.vaadin.ui.TextField('Your name'), 1);
    var result = RI.text('');
    result.addStyleName(RI.STYLE_DISPLAY_BLOCK);
    var button = new com.vaadin.ui.Button('Greet', new com.vaadin.ui.Button.ClickListener({
        buttonClick: function (event) {
            result.setValue(greeter.apply(name.getValue()));
        }
    }));

    window.addComponent(RI.html('<h2>Rhinodin example</h2>'));
    window.addComponent(name);
    window.addComponent(RI.gap('1px', '8px'));
    window.addComponent(button);
    window.addComponent(RI.hline());
    window.addComponent(result);
    _application.setMainWindow(window);
})();

/*
 * Page side of de.obvetec.j2ee.AsyncContentLoader (needs prototype.js). Asks the action
 * IMX_AsyncContentLoader for the content of the placeholders, one request after another while a
 * placeholder still shows its loading span and the last answer was not empty. Each answer is a
 * JSON object keyed by placeholder id; each value replaces that placeholder's content.
 */
var IMX_AsyncContentLoader = {
	load: function() {
		var placeholder = $$('.imx_async_content').find(function(element) {
			return element.down('.imx_async_content_loading');
		});
		if (!placeholder) {
			return;
		}
		new Ajax.Request(IMX_CONTEXT_PATH + '/IMX_ACTION/IMX_AsyncContentLoader', {
			method: 'get',
			parameters: { id: placeholder.id },
			onSuccess: function(transport) {
				var contents = transport.responseText.evalJSON();
				var ids = Object.keys(contents);
				ids.each(function(id) {
					if ($(id)) {
						$(id).update(contents[id]);
					}
				});
				if (ids.length > 0) {
					IMX_AsyncContentLoader.load();
				}
			}
		});
	}
};

document.observe('dom:loaded', IMX_AsyncContentLoader.load);

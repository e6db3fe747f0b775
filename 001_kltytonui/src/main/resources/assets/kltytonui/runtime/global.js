// Runs in each page's realm before the page's scripts; the quoted placeholder becomes the page's
// document UUID.
var window = Java.type('io.github.lanlara.kltytonui.init.Window').window;
var documentUuid = "__KUI_DOCUMENT_UUID__";

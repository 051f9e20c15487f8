// Puts the request and the response of this API proxy call into the flow variable
// garravanRecordMessagesPayload as the testing tool's record-messages body:
// {requestHeaders, requestBody, responseHeaders, responseBody}.
function readHeaders(message) {
    var headers = {};
    var names = String(context.getVariable(message + ".headers.names"));
    names.substring(1, names.length - 1).split(", ").forEach(function (name) {
        if (name) {
            headers[name] = String(context.getVariable(message + ".header." + name + ".values.string"));
        }
    });
    return headers;
}

context.setVariable("garravanRecordMessagesPayload", JSON.stringify({
    requestHeaders: readHeaders("request"),
    requestBody: String(context.getVariable("request.content") || ""),
    responseHeaders: readHeaders("response"),
    responseBody: String(context.getVariable("response.content") || "")
}));

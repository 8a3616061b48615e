/*
 * Pairs each debug channel with the JavaScript that feeds it and the Kotlin handler that receives
 * its messages. subscriptionQuery gives the script text, and getAllHandlers builds one handler per
 * constant for a given plan link. The map is keyed by the constant, so script and handler are
 * matched through the constant's name.
 */
package com.lannelio.fplan.jsInteraction

import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.jsInteraction.debugHandlers.ConsoleMessageHandler
import com.lannelio.fplan.jsInteraction.debugHandlers.WindowOnErrorHandler
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler

/**
 * The handlers of debug mode. Each is registered as a JavaScript interface under its constant's
 * name, and its subscription script, run at the start of every document, sends the page's console
 * messages or uncaught errors to it as JSON.
 */
internal enum class DebugHandlerType {
    ConsoleMessage,
    WindowOnError;

    /**
     * $name is a Kotlin template filled with the constant's name, so the scripts post to
     * window.ConsoleMessage or window.WindowOnError, and the interface must be registered under
     * that same name.
     */
    val subscriptionQuery: String
        get() = when (this) {
            // Wraps each console method: strings pass as they are and other values go through
            // JSON.stringify, falling back to String(arg) when stringify throws, as it does on a
            // circular object. The original method still runs after posting, so the console keeps
            // its output.
            ConsoleMessage -> """
                ['assert', 'debug', 'error', 'info', 'log', 'trace', 'warn'].forEach(function (type) {
                    const original = console[type];
                    console[type] = function () {
                        const args = Array.prototype.map.call(arguments, function (arg) {
                            try { return typeof arg === 'string' ? arg : String(JSON.stringify(arg)); }
                            catch (e) { return String(arg); }
                        });
                        window.$name.postMessage(JSON.stringify({ type: type, args: args }));
                        return original.apply(console, arguments);
                    };
                });
                """.trimIndent()
            // A missing column or line becomes -1, and a missing error object gives the name Error
            // and an empty stack, so every field is always present in the JSON.
            WindowOnError -> """
                window.addEventListener('error', function (event) {
                    window.$name.postMessage(JSON.stringify({
                        name: 'windowOnError',
                        column: event.colno ?? -1,
                        line: event.lineno ?? -1,
                        stack: String(event.error?.stack ?? ''),
                        errorName: String(event.error?.name ?? 'Error'),
                        errorMessage: String(event.message ?? '')
                    }));
                });
                """.trimIndent()
        }

    companion object {
        /**
         * The when covers every constant, so adding a constant fails to compile until it gets a
         * handler here.
         */
        fun getAllHandlers(planLink: LanneLioLinkType): Map<DebugHandlerType, IMessageHandler> =
            entries.associateWith { type ->
                when (type) {
                    ConsoleMessage -> ConsoleMessageHandler(planLink)
                    WindowOnError -> WindowOnErrorHandler(planLink)
                }
            }
    }
}

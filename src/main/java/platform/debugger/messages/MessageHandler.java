/*
 * Expands a message string into output text for one emulated system.
 */
package platform.debugger.messages;

import system.EmulatableSystem;

public interface MessageHandler {

    String handleMessage(EmulatableSystem system, String message);

}

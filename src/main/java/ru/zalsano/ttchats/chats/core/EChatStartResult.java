/*
 * Outcome codes for a chat bot start attempt, delivered to ChatListener.onStartChatBotResult.
 * toString renders each code as a short human-readable message.
 */
package ru.zalsano.ttchats.chats.core;

public enum EChatStartResult {
    SUCCESS,
    WRONG_USER_PASSWORD,
    WRONG_USER_LOGIN,
    WRONG_USER_LOGIN_OR_PASSWORD,
    WRONG_CHANNEL_NAME,
    WRONG_OAUTH,
    ERROR_NETWORK_CONNECTION,
    ERROR_COMMON,
    ERROR_UNKNOWN;


    @Override
    public String toString() {
        // Because toString returns messages such as "Wrong oAuth code", valueOf cannot parse its
        // output. Use name() to store or compare the constant.
        String codeStr = "";
        switch (this) {
            case SUCCESS:
                codeStr = "Success";
                break;
            case WRONG_USER_PASSWORD:
                codeStr = "Wrong user password";
                break;
            case WRONG_USER_LOGIN:
                codeStr = "Wrong user login";
                break;
            case WRONG_USER_LOGIN_OR_PASSWORD:
                codeStr = "Wrong user login or password";
                break;
            case WRONG_CHANNEL_NAME:
                codeStr = "Wrong channel name";
                break;
            case WRONG_OAUTH:
                codeStr = "Wrong oAuth code";
                break;
            case ERROR_NETWORK_CONNECTION:
                codeStr = "Error with network connection";
                break;
            case ERROR_COMMON:
                codeStr = "Application error";
                break;
            case ERROR_UNKNOWN:
                codeStr = "Unknown error";
                break;

            default:
        }
        return codeStr;
    }

}

/*
 * Declares how listeners for named events, connects and disconnects are registered.
 */
package com.corundumstudio.socketio.listener;

public interface ClientListeners {

    /**
     * Accepts several event classes as varargs, where addEventListener takes one class and a typed
     * listener.
     */
    void addMultiTypeEventListener(String eventName, MultiTypeEventListener listener, Class<?>... eventClass);

    <T> void addEventListener(String eventName, Class<T> eventClass, DataListener<T> listener);

    void addDisconnectListener(DisconnectListener listener);

    void addConnectListener(ConnectListener listener);

    void addListeners(Object listeners);

    void addListeners(Object listeners, Class<?> listenersClass);

}

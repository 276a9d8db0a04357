package com.corundumstudio.socketio.listener;

import com.corundumstudio.socketio.SocketIOClient;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * Exception capture interface
 *
 */
public interface ExceptionListener {

    /**
     * args carries the event's arguments, so a failing call can be inspected together with its
     * client.
     */
    void onEventException(Exception e, List<Object> args, SocketIOClient client);

    void onDisconnectException(Exception e, SocketIOClient client);

    void onConnectException(Exception e, SocketIOClient client);

    /**
     * @return true to skip processing by regular exception handler of Netty
     */
    boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception; 

}

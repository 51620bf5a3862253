/*
 * Gives the receiver applet parameters, page callbacks, the server address and the session.
 */
package com.alvotro.skm.elog.client.applet;

import java.net.URL;

public interface eLogAppletContext
{
    public String getParameter(String name);
    public void invokeCallback(int type, String command);
    public URL getServerURL();
    public String getSession();
}

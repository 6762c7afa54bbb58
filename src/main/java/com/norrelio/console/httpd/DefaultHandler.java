package com.norrelio.console.httpd;

/**
 * Last handler of IAJettyService's handler collection: answers what no webapp context took with
 * Jetty's own 404 page (and its favicon).
 */
public class DefaultHandler extends org.eclipse.jetty.server.handler.DefaultHandler
{
}

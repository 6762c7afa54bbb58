package com.norrelio.console.httpd;

import org.eclipse.jetty.deploy.ContextDeployer;

/**
 * Deploys the context XML files of the contexts directory, rescanning it every scan interval;
 * Jetty's ContextDeployer does all of it.
 */
public class AndroidContextDeployer extends ContextDeployer
{
}

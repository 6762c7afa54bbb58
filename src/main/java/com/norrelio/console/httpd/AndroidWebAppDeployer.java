package com.norrelio.console.httpd;

import org.eclipse.jetty.deploy.WebAppDeployer;

/**
 * Deploys each folder of the webapps directory as a context ("root" as "/", any other as
 * "/"+name), with the deployer's attributes, defaults descriptor and configuration classes;
 * Jetty's WebAppDeployer does all of it. The webapps are plain folders, nothing is unpacked.
 */
public class AndroidWebAppDeployer extends WebAppDeployer
{
}

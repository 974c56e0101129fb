/* Stand-in for ARCore (a device service, not rebuilt here): this device does not support AR, so no Session is ever made. */
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends UnavailableException {
}

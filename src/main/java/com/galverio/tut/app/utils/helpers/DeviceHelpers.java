/*
 * Declares an empty helper class with no fields or methods.
 */
package com.galverio.tut.app.utils.helpers;

public class DeviceHelpers {

}

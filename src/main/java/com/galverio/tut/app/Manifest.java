/*
 * Keeps a permission name as a compile-time string constant, reached as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.galverio.tut.app;

public final class Manifest {
		public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.hostienda.tut.permission.C2D_MESSAGE";
	}
}

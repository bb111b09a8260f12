/*
 * Private constructor prevents instantiation; the class has no members.
 */
package android;

public final class UnusedFacebook
{
	private UnusedFacebook() {}
}

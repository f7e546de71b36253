/*
 * Stand-in for Morena 6's licence class (Gnome s.r.o.), which no registry serves.
 * It takes the caller's class and holds no licence: no key is made here.
 */
package SK.gnome.morena;

public class MorenaLicense {

	public MorenaLicense(Class<?> owner) {
	}

}

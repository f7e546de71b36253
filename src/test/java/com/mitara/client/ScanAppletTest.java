package com.mitara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

import fortimax.ScanPage;

/**
 * The applet's jobs, through the example page that hosts it as the browser would.
 */
public class ScanAppletTest {

	private ScanPage page;

	@After
	public void closePage() {
		if (this.page != null) {
			this.page.close();
		}
	}

	private ScanPage open(String... params) {
		List<String> all = new ArrayList<String>(Arrays.asList("token=sesion1", "idnode=7", "tableid=imagenes", "addfunc=agregar",
				"delfunc=borrar", "updateImgfunc=actualizar"));
		all.addAll(Arrays.asList(params));
		this.page = new ScanPage(all.toArray(new String[0]));
		this.page.open();
		return this.page;
	}

	private static List<String> buttons(Container container, List<String> labels) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton) {
				labels.add(((JButton) c).getText());
			} else if (c instanceof Container) {
				buttons((Container) c, labels);
			}
		}
		return labels;
	}

	@Test
	public void startBuildsTheButtonBarAndTakesThePageWindow() {
		open("component=http://localhost:8080/upload");
		assertEquals(Arrays.asList("Escanear", "Escanear multi-página", "Guardar", "Voltear horizontal", "Voltear vertical", "Rotar izquierda",
				"Rotar derecha", "Eliminar"), buttons(this.page.applet, new ArrayList<String>()));
		// Eliminar asks the page's delfunc through the window that init() took; no row is selected, so it answers false
		this.page.applet.doButtonRemove();
	}

	@Test
	public void startWithoutComponentEndsInItsException() {
		assertEquals("No se declaro el parametro 'component'", assertThrows(RuntimeException.class, () -> open()).getMessage());
		assertEquals("El parametro 'component' no trae valor", assertThrows(RuntimeException.class, () -> open("component=")).getMessage());
		this.page = null;
	}

}

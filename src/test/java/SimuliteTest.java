/*
 * Exercises the Simulite applet in two ways: whole runs started as main() does and driven by
 * pressing its buttons, and single individuals placed in a bare world and stepped by hand. The run
 * tests press buttons on the Swing thread and poll with a deadline until the histogram clock
 * advances. A static daemon thread closes any modal dialog, and every frame a test opens is
 * disposed after it. The tests expect reset and salva to leave the written CSV's path on the
 * system clipboard, which appunti() reads back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SimuliteTest {
	/**
	 * The state indices are copied from Simulite so that assertions and histogram rows read by
	 * name.
	 */
	static final int INTENSIVA=Simulite.INTENSIVA, OSPEDALE=Simulite.OSPEDALE, MALATO=Simulite.MALATO,
		CONTAGIO=Simulite.CONTAGIO, SANO=Simulite.SANO, GUARITO=Simulite.GUARITO, MORTO=Simulite.MORTO;

	static
	{
		// The help dialog and the message of salva() are modal: close them as a user would.
		Thread chiudi=new Thread(() -> {
			// Every 200 ms all windows are scanned, and each showing JDialog is disposed after a
			// further 100 ms wait.
			while(true)
			{
				try
				{
					Thread.sleep(200);
					for(Window w : Window.getWindows())
						if(w instanceof JDialog && w.isShowing())
						{
							Thread.sleep(100);
							w.dispose();
						}
				}
				catch(InterruptedException e) { return; }
			}
		});
		// As a daemon it never keeps the JVM alive once the tests finish; an interrupt ends its
		// loop.
		chiudi.setDaemon(true);
		chiudi.start();
	}

	/**
	 * mostra records every frame here so that chiudiFinestre disposes all of them after each test.
	 */
	List<JFrame> finestre=new ArrayList<>();

	@AfterEach
	void chiudiFinestre()
	{
		for(JFrame f : finestre) f.dispose();
	}

	// As main() does.
	Simulite avvia(String... args)
	{
		Simulite s=new Simulite();
		s.setParameter(args);
		s.init();
		// The applet is put in a visible frame before inizia(), the order main() follows.
		mostra(s);
		s.inizia();
		return s;
	}

	void mostra(Simulite s)
	{
		JFrame f=new JFrame("Simulite");
		finestre.add(f);
		f.add(s);
		f.pack();
		f.setVisible(true);
	}

	static void premi(JButton b) throws Exception
	{
		// invokeAndWait returns only after the click's listeners have run, so the assertions that
		// follow see their effects.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static void attendi(BooleanSupplier c) throws InterruptedException
	{
		// Polls every 20 ms; if the condition is still false after 10 seconds, the assertion fails
		// the test with "tempo scaduto".
		long fine=System.currentTimeMillis()+10000;
		while(!c.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis()<fine, "tempo scaduto");
			Thread.sleep(20);
		}
	}

	static List<Simulite.Essere> individui(Simulite s)
	{
		List<Simulite.Essere> l=new ArrayList<>();
		// Walks the world's linked list from mondo.lista through next, collecting each node's
		// individual.
		for(Simulite.Popolazione p=s.mondo.lista; p!=null; p=p.next) l.add(p.indiv);
		return l;
	}

	static File appunti() throws Exception
	{
		// Throws if the clipboard holds no string.
		return new File((String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	// An individual in a world of its own, its thread ended, so that the test drives it alone.
	static Simulite.Essere essere(Simulite s, int stato, int cura) throws InterruptedException
	{
		Simulite.Essere e=s.new Essere(1.0,1.0,s.mondo);
		// The individual's thread is ended and joined before its fields are set, so no concurrent
		// step can change stato or cura.
		e.termina();
		e.t.join();
		e.stato=stato;
		e.cura=cura;
		// Every individual made here sits at (0,0), so the encounter tests can rely on them
		// meeting.
		e.r.setLocation(0,0);
		s.mondo.add(e);
		return e;
	}

	static Simulite mondo()
	{
		Simulite s=new Simulite();
		s.mondo=s.new Mondo();
		return s;
	}

	@Test
	void avvioConNIndividui()
	{
		Simulite s=avvia("nIndividui=30");
		assertEquals(30, individui(s).size());
		assertEquals(1, s.mondo.getConto(CONTAGIO));
		assertTrue(individui(s).stream().allMatch(e -> e.sospeso));
		assertEquals("30", s.tfNum.getText());
	}

	@Test
	void avviaEFerma() throws Exception
	{
		Simulite s=avvia("nIndividui=30");
		List<Simulite.Essere> l=individui(s);
		List<Point> prima=new ArrayList<>();
		for(Simulite.Essere e : l) prima.add(e.r.getLocation());
		premi(s.ferma);
		// After five histogram ticks, row 4 of cont is filled, which the last assertion reads.
		attendi(() -> s.isto.t>=5);
		premi(s.ferma);
		assertEquals("Avvia", s.ferma.getText());
		assertTrue(l.stream().allMatch(e -> e.sospeso));
		assertTrue(l.stream().anyMatch(e -> !e.r.getLocation().equals(prima.get(l.indexOf(e)))));
		assertTrue(Integer.parseInt(s.txt[SANO].getText())>0);
		assertTrue(Integer.parseInt(s.txt[CONTAGIO].getText())>=1);
		assertTrue(s.cont[4][SANO]>0 && s.cont[4][CONTAGIO]>=1);
	}

	@Test
	void resetConIValoriDeiCampi() throws Exception
	{
		Simulite s=avvia("nIndividui=30");
		premi(s.ferma);
		attendi(() -> s.isto.t>=2);
		s.tfNum.setText("20");
		s.tfTCura.setText("50");
		// An unreadable value and an empty one are expected to come back as 200 and 20 once reset
		// runs.
		s.tfTCont.setText("abc");
		s.tfNLetti.setText("");
		premi(s.reset);
		File csv=appunti();
		assertEquals(new File("log").getAbsoluteFile(), csv.getParentFile());
		List<String> righe=Files.readAllLines(csv.toPath());
		assertEquals("t;Intensiva;Ospedale;Malati;Contagi;Sani;Guariti;Morti", righe.get(0));
		// One header line plus one row for each of the DT time steps.
		assertEquals(1+Simulite.DT, righe.size());
		assertNotEquals("   0;   0;   0;   0;   0;   0;   0;   0", righe.get(1), "la simulazione appena finita");
		assertEquals(20, individui(s).size());
		assertEquals(1, s.mondo.getConto(CONTAGIO));
		assertEquals("200", s.tfTCont.getText());
		assertEquals("20", s.tfNLetti.getText());
		for(Simulite.Essere e : individui(s))
		{
			assertEquals(50, e.tempoDiCura);
			assertEquals(200, e.tempoContagio);
			assertEquals(20, e.nLetti);
		}
		// With a count of 0, reset leaves the world empty.
		s.tfNum.setText("0");
		premi(s.reset);
		assertTrue(individui(s).isEmpty());
	}

	@Test
	void nuoviInPausaEBloccati() throws Exception
	{
		Simulite s=avvia("nIndividui=30");
		// A blocked share of 1 makes every individual stop when libera is pressed.
		s.tfPercBloc.setText("1");
		s.tfNum.setText("20");
		premi(s.reset);
		premi(s.libera);
		s.tfNum.setText("10");
		premi(s.nuova);
		assertEquals(30, individui(s).size());
		// The original 20 plus 10 new, and nuova adds one more contagion, making 2.
		assertEquals(2, s.mondo.getConto(CONTAGIO));
		assertTrue(individui(s).stream().allMatch(e -> e.sospeso && e.fermo));
		// A request of 5000 is capped at MAXINDIVIDUI.
		s.tfNum.setText("5000");
		premi(s.nuova);
		assertEquals(Simulite.MAXINDIVIDUI, individui(s).size());
		Simulite.Essere ultimo=individui(s).get(0);
		// With the world full, a further nuova must add and infect no one, so this ended
		// individual stays MORTO.
		ultimo.termina();
		premi(s.nuova);
		assertEquals(MORTO, ultimo.stato, "nessuno aggiunto, nessuno contagiato");
	}

	@Test
	void bloccaELibera() throws Exception
	{
		Simulite s=avvia("nIndividui=30");
		s.tfPercBloc.setText("1");
		premi(s.reset);
		premi(s.libera);
		assertEquals("Libera", s.libera.getText());
		assertTrue(individui(s).stream().allMatch(e -> e.fermo));
		premi(s.libera);
		assertEquals("Blocca", s.libera.getText());
		assertTrue(individui(s).stream().noneMatch(e -> e.fermo));
	}

	@Test
	void appletAvviatoDalSuoHost()
	{
		Simulite s=new Simulite();
		s.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// Only nIndividui is answered; every other parameter gets null.
			public String getParameter(String nome) { return nome.equals("nIndividui")?"40":null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
		});
		s.init();
		mostra(s);
		s.start();
		assertEquals(40, individui(s).size());
		assertEquals(1, s.mondo.getConto(CONTAGIO));
	}

	@Test
	void peggioraSecondoILetti() throws Exception
	{
		Simulite s=mondo();
		Simulite.Essere e=essere(s, CONTAGIO, 100);
		e.setParametri(200, 100, 1, 1, 0, 1, 1, 0, 0);
		// One patient already in OSPEDALE with cura 10 fills the ward for this parameter set.
		essere(s, OSPEDALE, 10);
		e.peggiora();
		assertEquals(INTENSIVA, e.stato, "reparto pieno: in intensiva");
		assertTrue(e.cura>=50 && e.cura<150);
		Simulite.Essere f=essere(s, CONTAGIO, 100);
		f.setParametri(200, 100, 1, 1, 0, 1, 1, 0, 0);
		f.peggiora();
		assertEquals(MORTO, f.stato, "entrambi pieni");
		assertTrue(f.killed);

		// A fresh world empties both wards before the staged cases.
		s=mondo();
		Simulite.Essere g=essere(s, CONTAGIO, 100);
		g.setParametri(200, 100, 1, 1, 0, 1, 1, 1, 0);
		g.peggiora();
		assertEquals(INTENSIVA, g.stato, "gli stadi in una chiamata");
		assertFalse(g.killed);
		Simulite.Essere h=essere(s, CONTAGIO, 100);
		// Only the sixth argument differs from g's; with it at 0 the individual stays CONTAGIO.
		h.setParametri(200, 100, 1, 1, 0, 0, 1, 1, 0);
		h.peggiora();
		assertEquals(CONTAGIO, h.stato, "asintomatico");
	}

	@Test
	void contoAllaRovesciaInStep() throws Exception
	{
		Simulite s=mondo();
		Simulite.Essere e=essere(s, SANO, -1);
		e.infetta();
		assertEquals(Simulite.TEMPOCONTAGIO, e.cura);
		e.percMalato=1;
		e.percOspedale=0;
		// cura starts two steps above the point where the countdown turns contagion into illness,
		// so the first step leaves CONTAGIO and the second gives MALATO.
		e.cura=Simulite.TEMPOCONTAGIO-Simulite.TEMPODICURA+2;
		e.step(0);
		assertEquals(CONTAGIO, e.stato);
		e.step(0);
		assertEquals(MALATO, e.stato);

		// stato, percGuarigione, stato dopo
		int[][] casi={{INTENSIVA, 1, GUARITO}, {INTENSIVA, 0, MORTO}, {OSPEDALE, 0, GUARITO}, {CONTAGIO, 0, GUARITO}};
		for(int[] c : casi)
		{
			Simulite.Essere x=essere(s, c[0], 1);
			x.percGuarigione=c[1];
			x.step(0);
			assertEquals(c[2], x.stato);
			assertEquals(-1, x.cura);
			assertFalse(x.killed);
		}
	}

	@Test
	void incontriContagianoSoloISani() throws Exception
	{
		Simulite s=mondo();
		// All four individuals share (0,0); a with percContagio 1 infects the SANO b but leaves
		// the GUARITO c unchanged.
		Simulite.Essere a=essere(s, OSPEDALE, 5);
		a.percContagio=1;
		Simulite.Essere b=essere(s, SANO, -1);
		Simulite.Essere c=essere(s, GUARITO, -1);
		a.incontri();
		assertEquals(CONTAGIO, b.stato);
		assertEquals(GUARITO, c.stato);
		Simulite.Essere d=essere(s, SANO, -1);
		d.incontri();
		assertEquals(CONTAGIO, d.stato, "contagiato da chi incontra");

		s=mondo();
		// With cura at 0, x is expected not to infect y even at certainty.
		Simulite.Essere x=essere(s, CONTAGIO, 0);
		x.percContagio=1;
		Simulite.Essere y=essere(s, SANO, -1);
		x.incontri();
		y.incontri();
		assertEquals(SANO, y.stato, "cura 0 non contagia");
	}

	@Test
	void istogrammaImpilaLeBande()
	{
		// Column 0 totals 200: MORTO 150 and SANO 50 scaled to 100 pixels give black on y 0–74 and
		// blue on y 75–99, hence the samples at 70 and 80.
		int[][] v=new int[Simulite.DT][MORTO+1];
		v[0][SANO]=50;
		v[0][MORTO]=150;
		Simulite.Istogramma isto=new Simulite().new Istogramma(v);
		// Two ticks make two columns; column 1 has all-zero counts and must stay white.
		isto.incTime();
		isto.incTime();
		BufferedImage img=new BufferedImage(40, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g=img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 40, 100);
		g.setClip(0, 0, 40, 100);
		isto.paint(g);
		assertEquals(Color.black.getRGB(), img.getRGB(0, 70), "Morti in alto, 150 su 200");
		assertEquals(Color.blue.getRGB(), img.getRGB(0, 80), "Sani sotto, 50 su 200");
		for(int y=0; y<100; y++)
			assertEquals(Color.white.getRGB(), img.getRGB(1, y), "popolazione vuota");
	}

	@Test
	void salvaConLogFileUsaLog0() throws Exception
	{
		// Any existing log is moved aside and replaced by a plain file named log, so salva is
		// expected to write under log0; finally deletes that file and restores the original.
		File log=new File("log"), via=new File("log.via");
		if(log.exists()) assertTrue(log.renameTo(via));
		Files.writeString(log.toPath(), "");
		try
		{
			Simulite s=new Simulite();
			// salva needs only cont here, given as an all-zero DT-row table without init().
			s.cont=new int[Simulite.DT][MORTO+1];
			s.salva();
			File csv=appunti();
			assertEquals(new File("log0").getAbsoluteFile(), csv.getParentFile());
			assertTrue(csv.isFile());
		}
		finally
		{
			log.delete();
			via.renameTo(log);
		}
	}
}

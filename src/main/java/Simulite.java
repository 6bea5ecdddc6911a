/*
 * Simulates an epidemic among individuals bouncing inside a panel and charts how many are in each
 * health state over time. init builds the controls, the world panel Mondo and the stacked
 * histogram Istogramma; inizia then creates the population, infects one individual of the batch
 * and starts a thread that each tick stores Mondo.getConto for every state into the shared cont
 * table that Istogramma paints. Each Essere runs its own thread that moves it, resolves collisions
 * and contagion and moves it through the states, with bed assignment in peggiora done while
 * holding the Mondo lock. Buttons pause, block, add or reset; Reset first writes the old cont
 * table to a CSV through salva.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * As a JApplet the browser calls init and then start; as an ActionListener it receives the clicks
 * of all four buttons in actionPerformed.
 */
public class Simulite extends JApplet implements ActionListener {
/**
 * Shown in a dialog at the end of init, before any simulation starts.
 */
static final String help =
"Una volta lanciato il programma, per fare partire la simulazione con i dati presenti in basso basta pigiare su \"Avvia\".\n" +
"Con \"Reset\" parte una nuova simulazione con i dati presenti nella riga in basso.\n" + 
" Per provare una simulazione con dati diversi quindi basta cambiare prima i dati e poi dare \"Reset\".\n" + 
"\"Nuova\" aggiunge una nuova popolazione di individui in un numero indicato dal campo \"numero\".\n" +
" Nel numero è compreso un unico infetto.\n" + 
"I valori indicati sono:\n" + 
"% contagio: la probabilità di contagio per ogni incontro tra un infetto e un sano.\n" + 
"% malati: la probabilità che uno contagiato si ammali e non resti asintomatico.\n" + 
"% ospedale: la probabilità che un malato richieda cure ospedaliere\n" + 
"% intensiva: la probabilità che un malato ospedalizzato debba andare in terapia intensiva\n" + 
"% guarigione: la probabilità che un malato in terapia intensiva guarisca (solo quelli in intensiva possono morire).\n Non rappresenta la percentuale di morti sui contagiati o sulla popolazione.\n" + 
"% bloccati: la percentuale delle persone bloccate nei movimenti sul totale della popolazione\n" + 
"t cura: il tempo (quanti cicli) che mediamente serve per curarsi. Riparte ad ogni aggravamento.\n Non può superare il tempo di contagio.\n" + 
"t contagio: il tempo (quanti cicli) necessario per non essere più contagiosi.\n" + 
"letti: numero massimo di letti di ospedale disponibili.\n" + 
" Quando sono esauriti se ci sono posti liberi in terapia intensiva il malato viene ricoverato lì, altrimenti muore.\n" + 
" Quando un individuo dovrebbe entrare in ospedale ma non c'è posto se non c'è posto neppure in TI muore e viene segnato con un puntino rosso.\n" + 
"letti TI: numero massimo di letti di terapia intensiva disponibili.\n" +
" Quando un individuo dovrebbe entrare in TI ma lì non c'è posto muore e viene segnato con un puntino rosso.\n" +
"numero: numero di individui \"creati\" al \"Reset\" o aggiunti premendo \"Nuovi\".\n\n" + 
"I bottoni\n\n" + 
"\"Reset\" fa partire una nuova simulazione con un numero di individui indicati sotto \"numero:\"\n" + 
"\"Nuovi\" aggiunge un numero di individui indicato da \"numero:\" dei quali uno infetto\n" + 
"\"Avvia\" fa partire il tempo di simulazione. In alto ad ogni ciclo di tempo viene aggiunta una barra all’istogramma.\n" +
" Il \"tempo\" viene indicato a destra delle barre dell’istogramma.\n" + 
" L’istogramma rappresenta i primi 1000 cicli di simulazione ma la simulazione continua anche dopo i 1000 cicli\n" + 
" e i valori a sinistra dell’istogramma continuano ad essere aggiornati.\n" + 
"\"Ferma\" blocca la simulazione fino a che non si riavvia.\n" + 
"\"Libera\" permette agli individui bloccati di muoversi di nuovo\n" + 
"\"Blocca\" impedisce ad una percentuale di individui indicata da \"% bloccati:\" di muoversi.\n" + 
" Quando sono bloccati gli individui sono rappresentati con un cerchio bianco sovrapposto al cerchio che li rappresenta.\n";

	/**
	 * New individuals split this speed between the axes: x=2.3 gives deltaX 2.3 and deltaY 2.7,
	 * and step casts each to int, so that one moves 2 and 2 pixels per step.
	 */
	static final int DEFAULT_DELTA = 5; //pixel al ciclo
	JButton ferma;
	JButton nuova;
	JButton reset;
	JButton libera;
	Istogramma isto;
	JLabel txtSani; 
	JLabel txtContagi; 
	JLabel txtMalati;
	JLabel txtOspedale;
	JLabel txtIntensiva;
	JLabel txtGuariti;
	JLabel txtMorti;
	Image figura;
	JTextField tfNum;
	JTextField tfTCura;
	JTextField tfTCont;
	JTextField tfPercCont;
	JTextField tfPercMal;
	JTextField tfPercOsp;
	JTextField tfPercInt;
	JTextField tfPercGuar;
	JTextField tfPercBloc;
	JTextField tfNLetti;
	JTextField tfNIntens;

	/**
	 * Incremented by every Essere constructor and never reset, so ids keep growing across Resets.
	 */
	int ic=0; //calcola l'id
	JLabel[] txt;
	/**
	 * These state codes index stati, categoria, txt and the columns of cont, so the arrays must
	 * keep this same order.
	 */
	static final int INTENSIVA=0;
	static final int OSPEDALE=1;
	static final int MALATO=2;
	static final int CONTAGIO=3; //dalla condizione di contagio
	static final int SANO=4;
	static final int GUARITO=5;
	static final int MORTO=6;
	String[] categoria={"Intensiva","Ospedale","Malati","Contagi","Sani","Guariti","Morti"};

	Color[] stati={new Color(0xAF0000), Color.red, new Color(0xFFAF0F), Color.magenta,Color.blue, new Color(0x00DF00),Color.black};
	/**
	 * Caps both the first population and additions through "Nuovi"; it is also the initial text of
	 * the number field.
	 */
	static final int MAXINDIVIDUI=3000; 
	static final int TEMPODICURA=100;
	/**
	 * inizia raises tc to tdc when tdc is larger.
	 */
	static final int TEMPOCONTAGIO=200; //di solito un po' di più del TEMPODICURA
	static final int NLETTI=20;
	static final int NLETTITI=5;
	static final double PERCCONTAGIO=0.5; // probabilita' di contagio per ogni incontro
	static final double PERCMALATI=0.9;
	static final double PERCOSPEDALE=0.4;
	static final double PERCINTENSIVA=0.5;
	static final double PERCGUARIGIONE=0.8;//probabilita' che un ricoverato in intensiva guarisca SOLO se è in terapia intensiva
	static final double PERCBLOCCATI=0.5; // probabilita' che un essere sia confinato a casa
	/**
	 * Rows of cont; once the last row is reached the update thread keeps overwriting it.
	 */
	static final int DT=1000; // numero di cicli registrati nell'istogramma
	/**
	 * Sleep per step for both the individuals and the update thread.
	 */
	static final int TICTIME=50;// millisecondi per step di tempo (spostarsi del deltaX o deltaY)
	Mondo mondo;
	/**
	 * Read by the update thread each tick and toggled by the start/stop button.
	 */
	boolean inAzione=false;
	boolean liberiTutti=true; //true se gli individui non sono bloccati
	Simulite ci;

	/**
	 * Current parameters: changed only by Reset, which reads the text fields, and handed to each
	 * new Essere through setParametri.
	 */
	int nIndividui=1; 
	int tdc=TEMPODICURA; 
	int tc=TEMPOCONTAGIO;
	int nLetti=NLETTI;
	int nLettiTI=NLETTITI;
	double percC=PERCCONTAGIO;
	double percM=PERCMALATI;
	double percO=PERCOSPEDALE;
	double percI=PERCINTENSIVA;
	double percG=PERCGUARIGIONE;
	double percB=PERCBLOCCATI;

	/**
	 * inizia starts a new update thread only while this is null.
	 */
	Thread aggiorna=null;
	/**
	 * Shared between the update thread, which writes it, Istogramma, which paints it, and salva,
	 * which saves it.
	 */
	int[][] cont; //un riga per ogni tempo, una colonna per categoria

	public void init() {
		ci=this;
		// Comes from the applet parameters or, standalone, from the command line table built by
		// setParameter.
		String tmp=getParameter("nIndividui");
		// The nIndividui parameter sets the first population only.
		if(tmp!=null) nIndividui=Integer.parseInt(tmp.trim());
		JPanel p=new JPanel();
		JPanel p0=new JPanel();
		p0.setLayout(new BorderLayout()); //per mettere la lista a sinistra
		JPanel p1=new JPanel();

		// inAzione is false here, so the button starts as "Avvia".
		ferma=new JButton(inAzione?"Ferma":"Avvia");
		nuova=new JButton("Nuovi");
		reset=new JButton("Reset");
		libera=new JButton(liberiTutti?"Blocca":"Libera");
		ferma.addActionListener(this);
		nuova.addActionListener(this);
		reset.addActionListener(this);
		libera.addActionListener(this);

		txtSani=new JLabel();
		txtSani.setForeground(stati[SANO]);
		txtIntensiva=new JLabel();
		txtIntensiva.setForeground(stati[INTENSIVA]);
		txtOspedale=new JLabel();
		txtOspedale.setForeground(stati[OSPEDALE]);
		txtMalati=new JLabel();
		txtMalati.setForeground(stati[MALATO]);
		txtContagi=new JLabel();
		txtContagi.setForeground(stati[CONTAGIO]);
		txtGuariti=new JLabel();
		txtGuariti.setForeground(stati[GUARITO]);
		txtMorti=new JLabel();
		txtMorti.setForeground(stati[MORTO]);

		// Ordered like the state codes so txt[i] shows the count of state i.
		txt=new JLabel[]{txtIntensiva, txtOspedale, txtMalati, txtContagi, txtSani, txtGuariti, txtMorti};
		for(int i=0; i<txt.length; i++)
		{
			txt[i].setOpaque(true);
			txt[i].setBackground(new Color(0xEEEEEE));
		}
		mondo=new Mondo();
		cont=new int[DT][stati.length];
		isto=new Istogramma(cont);
		tfPercCont=new JTextField(""+PERCCONTAGIO,4);
		tfPercMal=new JTextField(""+PERCMALATI,4);
		tfPercGuar=new JTextField(""+PERCGUARIGIONE,4);
		tfPercInt=new JTextField(""+PERCINTENSIVA,4);
		tfPercOsp=new JTextField(""+PERCOSPEDALE,4);
		tfPercBloc=new JTextField(""+PERCBLOCCATI,4);
		tfTCura=new JTextField(""+TEMPODICURA,4);
		tfTCont=new JTextField(""+TEMPOCONTAGIO,4);
		tfNLetti=new JTextField(""+NLETTI,2);
		tfNIntens=new JTextField(""+NLETTITI,2);
		// Starts at MAXINDIVIDUI, so a Reset without editing creates 3000, while the first run
		// uses nIndividui.
		tfNum=new JTextField(""+MAXINDIVIDUI,3);

		// With two rows fixed, GridLayout derives 13 columns from the 26 components, so the 11
		// labels plus two buttons fill the first row and each field sits below its label.
		p.setLayout(new GridLayout(2,1));
		p.add(new Label("% contagio:"));
		p.add(new Label("% malati:"));
		p.add(new Label("% ospedale:"));
		p.add(new Label("% intensiva:"));
		p.add(new Label("% guarigione:"));
		p.add(new Label("% bloccati:"));
		p.add(new Label("t cura:"));
		p.add(new Label("t contagio:"));
		p.add(new Label("letti:"));
		p.add(new Label("letti TI:"));
		p.add(new Label("numero:"));
		p.add(nuova);
		p.add(ferma);
		p.add(tfPercCont);
		p.add(tfPercMal);
		p.add(tfPercOsp);
		p.add(tfPercInt);
		p.add(tfPercGuar);
		p.add(tfPercBloc);
		p.add(tfTCura);
		p.add(tfTCont);
		p.add(tfNLetti);
		p.add(tfNIntens);
		p.add(tfNum);
		p.add(reset);
		p.add(libera);
		// One row per state, each a name and its live count.
		p1.setLayout(new GridLayout(stati.length,2));
		p0.add(isto,"Center");
		p1.add(new JLabel(categoria[MORTO])); p1.add(txtMorti);
		p1.add(new JLabel(categoria[GUARITO])); p1.add(txtGuariti);
		p1.add(new JLabel(categoria[SANO])); p1.add(txtSani);
		p1.add(new JLabel(categoria[CONTAGIO])); p1.add(txtContagi);
		p1.add(new JLabel(categoria[MALATO])); p1.add(txtMalati);
		p1.add(new JLabel(categoria[OSPEDALE])); p1.add(txtOspedale);
		p1.add(new JLabel(categoria[INTENSIVA])); p1.add(txtIntensiva);
		p0.add(p1,"West");
		setLayout(new BorderLayout());
		add(p,"South");
		add(mondo,"Center");
		add(p0,"North");
		JOptionPane.showMessageDialog(null, help, "information", JOptionPane.INFORMATION_MESSAGE);
	}

	public void inizia()
	{
		// Keeps tempoContagio-tempoDiCura non-negative; the countdown only reaches 0, so a
		// negative trigger would mean no one ever worsens.
		if(tdc>tc) tc=tdc;
		if(nIndividui>MAXINDIVIDUI) nIndividui=MAXINDIVIDUI;
		tfNum.setText(""+nIndividui);
		// add prepends, so the last individual built here ends up at the head and is the one
		// mondo.inizia infects.
		for(int i=1; i<=nIndividui; i++)
		{
			double x=Math.random()*DEFAULT_DELTA;
			Essere ind=new Essere(x,DEFAULT_DELTA-x,mondo);
			mondo.add(ind);
			// When blocking is on, each newcomer is blocked with probability percB, like the
			// existing ones.
			if(!liberiTutti)
				if(Math.random()<percB)
					ind.ferma();
			// Overrides the default constants the constructor set with the current parameters.
			ind.setParametri(tc, tdc, nLetti, nLettiTI, percC, percM, percO, percI, percG);
		}
		mondo.inizia();
		// A fresh table and histogram time 0 for the new run.
		cont=new int[DT][stati.length];
		isto.reset(cont);

		// New individuals start unsuspended, so while stopped they must be paused here to match
		// the button.
		if(inAzione)
		{
			ferma.setText("Ferma");
			mondo.riavvia();
			isto.riavvia();
		}
		else
		{
			ferma.setText("Avvia");
			mondo.sospendi();
			isto.sospendi();
		}
		if(aggiorna==null)
		{
			aggiorna=new Thread(new Runnable()
			{
				public void run()
				{
					int t=0;

					// Keeps sampling until the applet leaves the screen.
					while(aggiorna!=null && isDisplayable())
					{
						if(inAzione)
						{
							for(int i=0; i<txt.length; i++)
							{
								// Stores the count in row t and shows it in one expression.
								txt[i].setText(""+(cont[t][i]=mondo.getConto(i)));
								// Pink marks a ward whose count equals its bed limit, e.g. 5 in
								// ICU with nLettiTI 5.
								if(i==INTENSIVA && cont[t][i]==nLettiTI || i==OSPEDALE && cont[t][i]==nLetti)
									txt[i].setBackground(Color.pink);
								else
									txt[i].setBackground(new Color(0xEEEEEE));
							}
							// At row DT-1 time stops advancing, so the last row and the labels
							// keep updating while the chart stays at DT columns.
							if(t<cont.length-1)
							{
								t++;
								isto.incTime();
							}
							else
								t=cont.length-1;
						}
						// Repaints even while stopped so labels and world stay current.
						getParent().repaint();
						try {Thread.sleep(mondo.getTicTime());} catch(InterruptedException e) {};
					}
					aggiorna=null;
				}
			});
			aggiorna.start();
			getParent().repaint();
		}
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object src=evt.getSource();
		if(src==ferma)
		{
			// Pauses or resumes every individual and the histogram together with the sampling.
			inAzione=!inAzione;
			if(inAzione)
			{
				ferma.setText("Ferma");
				mondo.riavvia();
				isto.riavvia();
			}
			else
			{
				ferma.setText("Avvia");
				mondo.sospendi();
				isto.sospendi();
			}
		}
		else
			if(src==libera)
			{
				// Blocking picks each individual with probability percB, so the blocked share only
				// approximates it; freeing releases everyone.
				liberiTutti=!liberiTutti;
				if(liberiTutti)
				{
					mondo.libera();
					libera.setText("Blocca");
				}
				else
				{
					mondo.ferma(percB);
					libera.setText("Libera");
				}
			}
			else
				if(src==nuova)
				{
					// Invalid text keeps the previous nIndividui as the amount.
					int num=getNum(tfNum,nIndividui);
					// Caps the total at MAXINDIVIDUI. While blocking is on, new individuals are
					// blocked as in inizia().
					if(nIndividui+num>MAXINDIVIDUI) num=MAXINDIVIDUI-nIndividui;
					for(int i=0; i<num; i++)
					{
						double x=Math.random()*DEFAULT_DELTA;
						Essere ind=new Essere(x,DEFAULT_DELTA-x,mondo);
						// Parameters set before add, unlike inizia; both end with the same values.
						ind.setParametri(tc, tdc, nLetti, nLettiTI, percC, percM, percO, percI, percG);
						mondo.add(ind);
						if(!liberiTutti)
							if(Math.random()<percB)
								ind.ferma();
						// New individuals run at once, so while stopped they are paused to stay in
						// step.
						if(!inAzione) ind.sospendi();
					}
					nIndividui+=num;
					// With no one added there is no new batch to infect.
					if(num>0) mondo.inizia();
				}
				else
					if(src==reset)
					{
						// Detaches the whole list, then marks each individual dead so its run loop
						// ends.
						Popolazione ind=mondo.svuota();
						while(ind!=null)
						{
							ind.indiv.termina();
							ind=ind.next;
						}
						// Each field falls back to its current value when unparsable.
						nIndividui=getNum(tfNum,nIndividui);
						if(nIndividui>MAXINDIVIDUI) nIndividui=MAXINDIVIDUI;
						aggiorna=null;
						tdc=getNum(tfTCura,tdc);
						tc=getNum(tfTCont,tc);
						nLetti=getNum(tfNLetti,nLetti);
						nLettiTI=getNum(tfNIntens,nLettiTI);
						percC=getPerc(tfPercCont,percC);
						percM=getPerc(tfPercMal,percM);
						percO=getPerc(tfPercOsp,percO);
						percI=getPerc(tfPercInt,percI);
						percG=getPerc(tfPercGuar,percG);
						percB=getPerc(tfPercBloc,percB);
						// Called before inizia, which replaces cont, so the file holds the run
						// that is ending.
						salva();
						inizia();
					}
	}

	public int getNum(JTextField tf, int num)
	{
		// On bad input the field is rewritten with the fallback: "abc" with num 200 shows and
		// returns 200.
		try{ num=Integer.parseInt(tf.getText().trim()); } catch(NumberFormatException e) { tf.setText(""+num);}
		return num;
	}

	public double getPerc(JTextField tf, double num)
	{
		// The result is compared with Math.random as a fraction, so 0.5 means half and values of 1
		// or more always pass.
		try{ num=Double.parseDouble(tf.getText().trim()); } catch(NumberFormatException e) { tf.setText(""+num);}
		return num;
	}

	public void salva()
	{
		String dir="log";
		// If "log" is a file, tries "log0", "log1" and so on until a name that is not a file; e.g.
		// log and log0 files, log1 absent gives log1.
		if(!(new File(dir).exists()) || !(new File(dir).isDirectory()))
		{
			//se "log" e' un file cerca un nome libero per la cartella
			int i=0;
			while(new File(dir).exists() && !new File(dir).isDirectory())
			{
				dir="log"+i;
				i++;
			}
			new File(dir).mkdir();
		}
		// Name is built from the current time to the second, yyyyMMdd_HHmmss.
		String data=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String nomeFile="Simulite."+data+".csv";
		File file=new File(dir,nomeFile);
		PrintWriter out=null;
		try{
			out=new PrintWriter(file);
		} catch(FileNotFoundException e)
		{
			System.err.println(e);
			return;
		}
		// Semicolon-separated header of t and the state names, then one row per time with counts
		// padded to width 4; all DT rows are written, including untouched zero rows.
		out.printf("t");
		for(int j=0; j<categoria.length; j++)
			out.printf(";%s",categoria[j]);
		out.printf("\n");
		for(int i=0; i<cont.length; i++)
		{
			out.printf("%4d",i);
			for(int j=0; j<cont[i].length; j++)
			{
				out.printf(";%4d",cont[i][j]);
			}
			out.printf("\n");
		}
		out.close();
		// Puts the file's full path on the system clipboard before telling the user.
		StringSelection contentStr = new StringSelection(file.getAbsolutePath());
		Toolkit tk= Toolkit.getDefaultToolkit();
		Clipboard clip = tk.getSystemClipboard();
		clip.setContents(contentStr,null);
		JOptionPane.showMessageDialog(null,
		"Dati della precedente simulazione salvati nel file\n"
		+ file.getAbsolutePath()
		+ "\nil cui nome è stato salvato negli appunti"
		, "salvataggio dati", JOptionPane.INFORMATION_MESSAGE);
	}


	//per applet: il browser chiama start() dopo init()
	public void start()
	{
		// Starts the simulation once the browser has laid out the applet.
		inizia();
	}

	public static void main(String[] args)
	{
		JFrame frame=new JFrame("Simulite");
		Simulite simula=new Simulite();
		// Must come before init so getParameter reads the command line.
		simula.setParameter(args);
		simula.init();
		frame.add(simula);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		// Called after pack and setVisible so Mondo already has its 800x500 size when new
		// individuals pick random positions from getBounds.
		simula.inizia();
	}

	//per applicazione
	String[][] parametri= {{"nIndividui","200"}};
	boolean isStandAlone=false;

	public void setParameter(String[] args)
	{
		isStandAlone=true;
		int n;
		// Splits "name=value" at the first '=': "nIndividui=500" gives {"nIndividui","500"}; a
		// bare word gets a null value, so init keeps nIndividui at 1.
		if ((n=args.length)>0)
		{
			parametri=new String[n][2];
			for(int i=0; i<n; i++)
			{
				if(args[i].indexOf("=")<0)
				{
					parametri[i][0]=args[i];
					parametri[i][1]=null;
				}
				else
				{
					parametri[i][0]=args[i].substring(0,args[i].indexOf("="));
					parametri[i][1]=args[i].substring(args[i].indexOf("=")+1);
				}
			}
		}
	}

	public String getParameter(String paramName)
	{
		if(!isStandAlone) return super.getParameter(paramName);
		// Linear search; the first matching name wins and unknown names give null.
		for(int i=0; i<parametri.length; i++)
			if(paramName.equals(parametri[i][0]))
				return parametri[i][1];
		return null;
	}

	//ISTOGRAMMA
	class Istogramma extends JPanel
	{
		/**
		 * Same table the update thread fills; reset swaps in the new one.
		 */
		int[][] v;
		int nv;
		/**
		 * Number of columns to draw; only incTime, called by the update thread, advances it while
		 * not suspended.
		 */
		int t=0;
		boolean sospeso=false;
		Thread aggiorna=null;
		
		public Istogramma(int[][] v)
		{
			super();
			t=0;
			this.v=v;
		}

		public void sospendi()
		{
			sospeso=true;
		}

		public void riavvia()
		{
			sospeso=false;
		}

		public void reset(int[][] v)
		{
			this.v=v;
			t=0;
		}

		public void incTime()
		{
			if(!sospeso) t++;
		}

		public void paint(Graphics g)
		{
			Rectangle r=g.getClipBounds();
			// Each column x=i is one time step, stacked with dead at the top down to intensive
			// care at the bottom.
			for(int i=0; i<t; i++) //TEMPO
			{
				int totale=0; //cumulati
				int[] p=new int[v[i].length+1];
				p[0]=0;
				for(int j=0; j<v[i].length; j++)
				{
					// Cumulative counts from the last state backwards; p has one more slot so
					// p[j]..p[j+1] bounds segment j.
					totale+=v[i][stati.length-j-1];
					p[j+1]=totale;
				}
				// An all-zero row is skipped, avoiding division by zero; e.g. total 200, 50 dead
				// and height 100 draws dead from y 0 to 25.
				for(int j=0; totale!=0 && j<v[i].length; j++)
				{
					if(j<stati.length)g.setColor(stati[stati.length-j-1]);
					g.drawLine(i,p[j]*r.height/totale,i,p[j+1]*r.height/totale);
				}
				g.setColor(Color.black);
				// Current time label, placed just right of the last column.
				g.drawString("t="+t,t+10,r.height-10);
			}
		}
	}

	//MONDO
	class Mondo extends JPanel
	{
		/**
		 * Handed to each added individual and shared with the update thread's sleep.
		 */
		int ticTime= TICTIME;
		Popolazione lista;
		Thread animazione=null;

		public Mondo()
		{
			super();
			lista=null;
		}

		/**
		 * The repaint thread is created only once; when the panel leaves the screen it marks
		 * everyone dead so all individual threads stop.
		 */
		public void inizia()
		{
			if(animazione==null)
			{
				animazione=new Thread(new Runnable()
				{
					public void run()
					{
						while(isDisplayable())
						{
								getParent().repaint();
								try {Thread.sleep(ticTime);} catch(InterruptedException e) {};
						}
						Popolazione ind=lista;
						while(ind!=null)
						{
							ind.indiv.termina();
							ind=ind.next;
						}
				}
				});
				animazione.start();
			}
			// add() prepends, so this infects the most recently added individual, the last one
			// created by inizia() or by "Nuovi". This is the single infected per batch. An empty
			// world has no one to infect.
			if(lista!=null) lista.indiv.infetta();
		}

		public void add(Essere e)
		{
			// Prepends in constant time, so the head is always the newest individual.
			lista=new Popolazione(e,lista);
			e.setTicTime(ticTime);
		}

		public void riavvia()
		{
			Popolazione ind=lista;
			while(ind!=null)
			{
				ind.indiv.riavvia();
				ind=ind.next;
			}
		}

		public void sospendi()
		{
			Popolazione ind=lista;
			while(ind!=null)
			{
				ind.indiv.sospendi();
				ind=ind.next;
			}
		}

		/**
		 * Walks the whole list; both the update thread and peggiora use it to read ward occupancy.
		 */
		public int getConto(int stato)
		{
			int n=0;
			Popolazione ind=lista;
			while(ind!=null)
			{
				if(ind.indiv.stato==stato) n++;
				ind=ind.next;
			}
			return n;
		}

		public int getTicTime()
		{
			return ticTime;
		}

		public void setTicTime(int ticTime)
		{
			this.ticTime=ticTime;
			Popolazione ind=lista;
			while(ind!=null)
			{
				ind.indiv.setTicTime(ticTime);
				ind=ind.next;
			}
		}

		/**
		 * Each individual is blocked independently with probability p.
		 */
		public void ferma(double p)
		{
			Popolazione ind=lista;
			while(ind!=null)
			{
				if(Math.random()<p) ind.indiv.ferma();
				ind=ind.next;
			}
		}

		public void libera()
		{
			Popolazione ind=lista;
			while(ind!=null)
			{
				ind.indiv.libera();
				ind=ind.next;
			}
		}

		/**
		 * Hands the old list to the caller, which must end its threads.
		 */
		public Popolazione svuota()
		{
			Popolazione ind=lista;
			lista=null;
			return ind;
		}

		public void paint(Graphics g)
		{
			Popolazione ind=lista;
			while(ind!=null)
			{
					ind.indiv.paint(g);
				ind=ind.next;
			}
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			// Used by pack in standalone mode.
			return new Dimension(800,500);
		}
	}

	//POPOLAZIONE
	class Popolazione
	{
		/**
		 * Singly linked node; Mondo walks the chain from its head.
		 */
		Essere indiv;
		Popolazione next;

		Popolazione(Essere e, Popolazione p)
		{
			this.indiv=e;
			next=p;
		}
	}

	//INDIVIDUO
	class Essere extends Component implements Runnable
	{
		/**
		 * Painted by Mondo.paint, not added to any container.
		 */
		int id;
		static final int RAGGIO=5;
		int tempoDiCura;
		int tempoContagio;
		int nLetti;
		int nLettiTI;
		double percContagio;
		double percMalato;
		double percOspedale;
		double percIntensiva;
		double percGuarigione;//probabilita' che un ricoverato in intensiva guarisca SOLO se è in terapia intensiva
		/**
		 * Index into stati; MORTO ends the thread.
		 */
		int stato;
		Rectangle r;
		/**
		 * Pixels per step on each axis; swapped with another individual on collision.
		 */
		double deltaX, deltaY;
		boolean sospeso=false;
		boolean killed=false;
		boolean fermo=false;
		Mondo ct;
		/**
		 * Countdown of steps: -1 means idle, tempoContagio on infection, and any positive value
		 * makes the individual contagious in incontri.
		 */
		int cura;
		int ticTime= TICTIME;
		Thread t=null;

		Essere(double vx, double vy, Mondo ct)
		{
			// Random top-left corner offset by RAGGIO, e.g. width 800 gives x from -5 to 794.
			this((int)(Math.random() * ct.getBounds().width - RAGGIO),
			(int)(Math.random() * ct.getBounds().height - RAGGIO),
			vx,vy,ct);
		}

		Essere(int x, int y, double vx, double vy, Mondo ct)
		{
			this(x,y,vx,vy,ct,TEMPOCONTAGIO,TEMPODICURA,NLETTI,NLETTITI,PERCCONTAGIO,PERCMALATI,PERCOSPEDALE,PERCINTENSIVA,PERCGUARIGIONE);
		}
			
		Essere(int x, int y, double vx, double vy, Mondo ct, int tc, int tCura, int nl, int nLTI, double pCont, double pM, double pOsp, double pInt, double pGuar){
			this.ct=ct;
			deltaX=vx;
			deltaY=vy;
		// Random signs give one of four diagonal headings.
		if(Math.random()<0.5) deltaX=-deltaX;
		if(Math.random()<0.5) deltaY=-deltaY;
		stato=SANO;
		setParametri(tc,tCura,nl,nLTI,pCont,pM,pOsp,pInt,pGuar);

		cura=-1;
		id=ic++;
		r=new Rectangle(x,y,2*RAGGIO,2*RAGGIO);
			// The thread starts here, so the individual moves as soon as it exists.
			t=new Thread(this);
			t.start();
		}
	
		public void setParametri(int tc, int tCura, int nl, int nLTI, double pCont, double pM, double pOsp, double pInt, double pGuar)
		{
			this.tempoContagio=tc;
			this.tempoDiCura=tCura;
			this.nLetti=nl;
			this.nLettiTI=nLTI;
			this.percContagio=pCont;
			this.percMalato=pM;
			this.percOspedale=pOsp;
			this.percIntensiva=pInt;
			this.percGuarigione=pGuar;
		}
		public String toString()
		{
			return "Essere["+r+","+String.format("%.2f",deltaX)+","+String.format("%.2f",deltaY)+","+stato+","+cura+"]";
		}

		void ferma()
		{
			fermo=true;
		}

		void libera()
		{
			fermo=false;
		}
			
		void riavvia()
		{
			sospeso=false;
		}
		
		void sospendi()
		{
			sospeso=true;
		}
		
		void termina()
		{
			stato=MORTO;
		}

		void infetta()
		{
			cura=tempoContagio;
			stato=CONTAGIO;
		}
		
		void guarisci()
		{
			cura=-1;
			stato=GUARITO;
		}
		
		/**
		 * Called once per infection inside the Mondo lock, so reading a ward count and taking the
		 * bed happen together. With the default rates 0.9 times 0.4 of the infected need a bed.
		 */
		void peggiora()
		{
			if(Math.random()<percMalato)
			{
				stato=MALATO;
				// A new illness period replaces the contagion countdown.
				cura=medio(tempoDiCura);
			}
			if(stato==MALATO && Math.random()<percOspedale)
			{
				if(ct.getConto(OSPEDALE)<nLetti)
				{
					stato=OSPEDALE;
					cura=medio(tempoDiCura);
				}
				else
					if(ct.getConto(INTENSIVA)<nLettiTI)
					{
						stato=INTENSIVA;
						cura=medio(tempoDiCura);
					}
					else
					{
						// No bed anywhere: death marked with a red dot via killed.
						stato=MORTO;
						cura=-1;
						killed=true;
						termina();
					}

			}
			if(stato==OSPEDALE && Math.random()<percIntensiva)
			{
				if(ct.getConto(INTENSIVA)<nLettiTI)
				{
					stato=INTENSIVA;
					cura=medio(tempoDiCura);
				}
				else
				{
					stato=MORTO;
					cura=-1;
					killed=true;
					termina();
				}
			}
		}

		public int medio(int t)
		{
			// Uniform in [t/2, 3t/2): t=100 gives 50 to 149.
			return (int)(t/2.0+t*Math.random());
		}
			
		public void setTicTime(int ticTime)
		{
			this.ticTime=ticTime;
		}

		public void run()
		{
			while(stato!=MORTO)
			{
				// A paused individual only sleeps; nothing about it changes.
				if(!sospeso) step(ticTime);else skip(ticTime);
			}

		}

		public void step(int ms)
		{
			//i malati e i ricoverati non si muovono
			if(!fermo && stato!=MALATO && stato!=OSPEDALE && stato!=INTENSIVA)
			{
				r.x+=(int)deltaX; r.y+=(int)deltaY;
				incontri();
				// On hitting an edge while heading out, the direction flips and the position is
				// pushed back by two steps. This undoes the overshooting move and steps inward.
				if(r.x+RAGGIO>=ct.getSize().width && deltaX>0 || r.x<0 && deltaX<0) {deltaX=-deltaX;r.x=(int)(r.x+2*deltaX);}
				if(r.y+RAGGIO>=ct.getSize().height && deltaY>0 || r.y<0 && deltaY<0) {deltaY=-deltaY;r.y=(int)(r.y+2*deltaY);}
			}
			if(cura>0)
			{
				cura--;
				// With the defaults tc 200 and tdc 100, worsening is checked after 100 steps, at
				// cura 100.
				if(stato==CONTAGIO && cura==tempoContagio-tempoDiCura)
					synchronized(ct) {peggiora();} //un letto alla volta
			}
			// Reaching 0 heals anyone not in ICU, including those still only CONTAGIO; ICU
			// patients heal with percGuarigione, else die without the red dot.
			if(cura==0)
			{
				cura=-1;
				//solo chi e' in terapia intensiva puo' morire
				if((stato!=INTENSIVA) || (stato==INTENSIVA && Math.random()<percGuarigione))
					guarisci();
				else
					termina();
			}
			skip(ms);
		}

		public void skip(int ms)
		{
			try
			{
				Thread.sleep(ms);
			}
			catch (InterruptedException exc) { }
		}

		public void incontri()
		{
			//calcola o almeno tratta le collisioni e conseguenze
			Popolazione ind=ct.lista;
			while(ind!=null)
			{
				Essere p=ind.indiv;
				int x=p.r.x;
				int y=p.r.y;
				// Collision when top-left corners are under 10 pixels apart.
				if(p!=this && dist(r.x, r.y, x, y)<2*RAGGIO)
				{
					//negli urti si scambiano le velocita'
					double dl=p.deltaX;
					p.deltaX=deltaX;
					deltaX=dl;
					dl=p.deltaY;
					p.deltaY=deltaY;
					deltaY=dl;
					// Contagion goes both ways: each side uses the infecting individual's own
					// percContagio. Only SANO can be infected, so healed ones are immune.
					if(cura>0)
					{
							if(p.stato==SANO)
							{
								if(Math.random()<percContagio) p.infetta();
							}
					}
					if(p.cura>0)
					{
						if(stato==SANO)
						{
							if(Math.random()<p.percContagio) infetta();
						}
					}
				}
				ind=ind.next;
			}
		}

		double dist(int x, int y, int x2, int y2)
		{
			return Math.sqrt((x-x2)*(x-x2)+(y-y2)*(y-y2));
		}

		public void paint(Graphics g)
		{
			g.setColor(stati[stato]);
			g.fillOval(r.x,r.y,r.width,r.height);
			// White ring marks a blocked individual; red dot marks a death for lack of beds.
			if(fermo)
			{
				g.setColor(Color.white);
				g.drawOval(r.x+2,r.y+2,r.width-4,r.height-4);
			}
			if(killed)
			{
				g.setColor(Color.red);
				g.fillOval(r.x+2,r.y+2,r.width-4,r.height-4);
			}
		}
	}
}

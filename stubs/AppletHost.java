// Stand-in for the browser's applet host, which this JDK does not ship. It does the host's part
// only: the page's parameters come from the name=value arguments, then init(), the frame shown,
// and start().
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost implements AppletStub {
	String[] pagina;

	AppletHost(String[] pagina)
	{
		this.pagina=pagina;
	}

	public String getParameter(String nome)
	{
		for(String p : pagina)
			if(p.startsWith(nome+"="))
				return p.substring(nome.length()+1);
		return null;
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return null;
	}

	public URL getCodeBase()
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}

	public static void main(String[] args)
	{
		JFrame frame=new JFrame("Simulite");
		Simulite applet=new Simulite();
		applet.setStub(new AppletHost(args));
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		applet.start();
	}
}

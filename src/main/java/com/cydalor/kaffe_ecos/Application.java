package com.cydalor.kaffe_ecos;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * System init main, It loads properties then runs the configured applications
 */
public class Application {
	public static final String defaultPropertyFile = "/java/kaffe_ecos.props";
    public static final String classpathKey = "kaffe_ecos.classpath";
    public static final String backgroundKey = "kaffe_ecos.background";
    public static final String mainKey = "kaffe_ecos.main";
    public static final String mainArgsKey = "kaffe_ecos.main.args";
	
	/** 
	 * Get the main(String[]) Method of a class
	 * @param mainclass
	 * @return Method
	 */
	public static Method getMainMethod(String mainclass) {
		// Returns null instead of throwing on any lookup failure, so callers skip the class and
		// carry on.
		Class cl = null;
		try {
			cl = Class.forName(mainclass);
		} catch ( ClassNotFoundException e ) {
			System.err.println("class not found:" + mainclass);	//$NON-NLS-1$
			return null;
		}
		
		// getDeclaredMethod finds only a main declared in this class itself, not an inherited one.
		try {
			return cl.getDeclaredMethod("main", String[].class); //$NON-NLS-1$
		} catch ( NoSuchMethodException e ) {
			System.err.println("No Such Method :" + mainclass	//$NON-NLS-1$
				       + "#main(String[])"); //$NON-NLS-1$
			return null;
		} catch ( SecurityException e ) {
			System.err.println("Security Exception :" + mainclass	//$NON-NLS-1$
				       + "#main(String[]) " + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}
	
	/**
	 * Build MainArgs String[]
	 * @param mainargs whitespace separated arguments
	 * @return String[] arguments
	 */
	public static String[] buildArgs(String mainargs) {
		// Never returns null: a missing property gives an empty array, so main always gets a
		// String[].
		String[] mainArgs = null;
		if (mainargs != null) {
			// Splits on whitespace only, with no quoting: "-v  a b" gives {"-v", "a", "b"}.
			StringTokenizer t = new StringTokenizer(mainargs); 
			Vector v = new Vector(); 
			while (t.hasMoreTokens()) {
				v.addElement(t.nextToken());
			} 
			mainArgs = new String[v.size()]; 
			v.copyInto(mainArgs); 
		} else {
			mainArgs = new String[0];
		}
		return mainArgs;
	}
	
	/**
	 * Execute main functions of the listed classes in background threads
	 * @param bundle background classes list
	 * @param p properties
	 */
	public static void doBackground(String bundle, Properties p) {
        // Entries may be separated by commas, spaces or tabs, e.g. "a.B, c.D".
        StringTokenizer backgrounds = new StringTokenizer(bundle, ", \t"); //$NON-NLS-1$
        while (backgrounds.hasMoreTokens()) {
            final String prog = backgrounds.nextToken();
            final Method method = getMainMethod(prog);
            if (method == null) {
            	continue;
            }
            // build MainArgs
            final String[] args = buildArgs(p.getProperty(backgroundKey + "." + prog + ".args")); //$NON-NLS-1$ //$NON-NLS-2$
            // execute in background thread
            (new Thread(
                new Runnable() {
                    public void run() {
                        try {
                        	// Wrapping args in an Object[] passes the whole array as main's single
                        	// parameter rather than as separate arguments.
                        	method.invoke(null, new Object[] { args });
                        } catch ( Exception e) {
                            // Failures are only reported, so one background class cannot stop the
                            // others.
                            System.err.println("Invoke Exception :" + prog + "#main(String[]) "   //$NON-NLS-1$ //$NON-NLS-2$
                                               + e.getMessage()); 
                        }
                    }
                }
            )).start();  
        }
	}
	
	public static boolean addClasspath(String classpath) {
		// Colon-separated entries. Stops at the first failure and returns false, but entries added
		// before it stay added. An empty string returns true.
		StringTokenizer paths = new StringTokenizer(classpath, ":"); //$NON-NLS-1$
		boolean success = true;
		while (paths.hasMoreTokens()) {
			String name = paths.nextToken();
			success = SystemResources.addClasspath(name);
			if (!success)
				break;
		}
		return success;
	}
	
	public static void hello() {
		System.out.println("Welcome to Kaffe/eCos world");
		System.out.println("now loading locale...");
		
		// load locale information
		Locale l = Locale.getDefault();
		System.out.println("\t"+l);
		
		// load date format information
		System.out.println("now loading date format...");
		DateFormat mydf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss ", l);
		System.out.println("\t"+mydf.format(new Date()));
		
		System.out.println("start applications");
	}
	
	public static void goodbye() {
		System.out.println("Good bye Kaffe/eCos world");
	}
	/**
	 * initialize program, then execute a application
	 * @param args conf url,file path
	 */
	public static void main(String[] args) {
		hello();
		
		// load properties, default kaffe_ecos.props
		Properties p = new Properties();
		try {
			InputStream ins = null;
			if (args.length == 0) {
				ins = new FileInputStream(defaultPropertyFile);
			} else {
				// The argument is opened as a URL, so a local file needs a "file:" URL.
				ins = (new URL(args[0])).openStream();
			}
			
			p.load(ins);
			ins.close();
		} catch (IOException e) {
			System.err.println("loading error:"+e.getMessage());
			System.exit(1);
			return;
		}
		
		// first: add class path, if any
		String classpath = p.getProperty(classpathKey);
		// The classpath is extended first so that background and main classes can be loaded from
		// the added entries.
		if (classpath != null) {
			boolean success = addClasspath(classpath);
			if (success)
				System.out.println("add classpth success:"+classpath);
			else
				System.out.println("add classpth failed:"+classpath);
		}

		// second: execute background classes first
		String bundle = p.getProperty(backgroundKey);
		if (bundle != null) {
			// Threads are started and not joined. The main class runs at once, and background
			// threads may still be running after goodbye().
			doBackground(bundle, p);
		}
		
		// third: execute main class
		String mainclass = p.getProperty(mainKey);
		Method main = mainclass != null ? getMainMethod(mainclass) : null;
		if (main != null) {
			// build MainArgs
			String[] mainArgs = buildArgs(p.getProperty(mainArgsKey)); //$NON-NLS-1$
			// execute
			try {
				main.invoke(null, new Object[] { mainArgs });
			} catch ( Exception e) {
				System.err.println("Invoke Exception :" + mainclass //$NON-NLS-1$
					       + "#main(String[]) " + e.getMessage()); //$NON-NLS-1$
			}
		}
		
		// fourth: log out
		goodbye();
	}
}

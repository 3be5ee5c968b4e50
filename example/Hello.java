import com.cydalor.kaffe_ecos.BreakPoint;

/**
 * The README's example program: prints its arguments and its thread through BreakPoint.print
 */
public class Hello {
	public static void main(String[] args) {
		BreakPoint.print("Hello from " + Thread.currentThread().getName() + ", args: " + String.join(" ", args) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

/*
 * Parses the WSDL named by the first argument, prunes it to the operations listed from the third
 * argument on, and writes it to the second.
 */
import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.Document;

import com.ebay.ecsp.tools.Pruner;

/**
 * Usage: PruneWsdl in.wsdl out.wsdl operation...
 */
public class PruneWsdl {
	public static void main(String[] args) throws Exception {
		Document doc = Pruner.parseWsdlFile(args[0]);
		new Pruner(doc, new HashSet<>(Arrays.asList(args).subList(2, args.length))).pruneWSDL();
		Pruner.outputWsdlFile(doc, args[1]);
	}
}

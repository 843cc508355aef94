// Stand-in for the designer host's part: it runs one IExecute plug-in on a metadata root, as the designer does.
package com.torrimex.md.runner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.exception.ExecuteException;

/**
 * Usage: DesignerRunner IExecuteClass reverseMode [url ...]. Makes a root node, then for each URL in turn (or
 * once without one) sets the root's "&lt;mode&gt;ReverseURL" attribute (avscReverseURL, avroReverseURL), runs the
 * plug-in with the parameter reverseMode, and prints the tree.
 */
public class DesignerRunner {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: DesignerRunner <IExecute class> <reverseMode> [url ...]");
			System.exit(2);
		}
		IExecute action = (IExecute) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		List<String> urls = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : Arrays.asList((String) null);
		MdNode root = new MdNode("designer.file", "reverse");
		for (String url : urls) {
			try {
				run(action, root, args[1], url);
				System.out.print(tree(root, true));
			} catch (ExecuteException e) {
				System.out.println("ExecuteException: " + e.getCause());
				System.exit(1);
			}
		}
	}

	/** Sets the URL attribute of the root (replacing an earlier one) and runs the plug-in as the designer does. */
	public static Object run(IExecute action, MdNode root, String reverseMode, String url) throws ExecuteException {
		String code = reverseMode.toLowerCase() + "ReverseURL";
		root.getAttributes().removeIf(a -> a.getFullCode().equals(code));
		if (url != null) {
			root.addAttribute(new Attribute(code, url));
		}
		return action.run(root, "", Map.of("reverseMode", reverseMode));
	}

	/** One line per node: def type (last part), name, [#id,] then its attributes (references as -> defType name). */
	public static String tree(MdNode root, boolean ids) {
		StringBuilder sb = new StringBuilder();
		print(sb, root, "", ids);
		return sb.toString();
	}

	private static String shortType(MdNode node) {
		return node.getDefType().substring(node.getDefType().lastIndexOf('.') + 1);
	}

	private static void print(StringBuilder sb, MdNode node, String indent, boolean ids) {
		sb.append(indent).append(shortType(node)).append(' ').append(node.getName());
		if (ids) {
			sb.append(" #").append(node.getId());
		}
		for (Attribute a : node.getAttributes()) {
			sb.append("  ").append(a.getShortCode());
			if (a.getRef() instanceof MdNode) {
				MdNode ref = (MdNode) a.getRef();
				sb.append(" -> ").append(shortType(ref)).append(' ').append(ref.getName());
				if (ids) {
					sb.append(" #").append(ref.getId());
				}
			} else {
				sb.append('=').append(a.getValue());
			}
		}
		sb.append('\n');
		for (MdNode child : node.getNode()) {
			print(sb, child, indent + "  ", ids);
		}
	}
}

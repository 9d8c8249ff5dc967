/*
 * Text rewriting helpers: one rebuilds a string with each regex match, or one group of it,
 * replaced by a callback's output; one lets a callback rewrite each start...end span of a
 * StringBuilder in place; one replaces literal occurrences. The two patterns capture src attribute
 * values in double or single quotes.
 */
package ru.qualatix.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpTools {
	public static Pattern srcPattern = Pattern.compile("src=\"([^\"]*)\"");
	public static Pattern srcPattern2 = Pattern.compile("src='([^']*)'");

	public static interface StringProcessor{
		String process(Matcher m);
	}
	
	public static StringBuilder process(String s, Pattern p, StringProcessor processor){
		return process(s, p, processor, 0);
	}
	
	public static StringBuilder process(String s, Pattern p, StringProcessor processor, int group){
		StringBuilder b = new StringBuilder();
		int last = 0;
		Matcher m = p.matcher(s);
		while (m.find()) {
			// Only the chosen group is replaced; text of the match outside it is copied through
			// untouched.
			b.append(s.substring(last, m.start(group)));
			b.append(processor.process(m));
			last = m.end(group);			
		}
		b.append(s.substring(last));
		return b;
	}
	
	public static interface SpecialProcessor {
		public String process(StringBuilder b, int start, int end);
	}
	
	public static void process(StringBuilder b, String start, String end, SpecialProcessor processor){
		int pos=0;
		while (true){
			int startIdx = b.indexOf(start, pos);
			if (startIdx==-1) break;
			// The end marker is searched from one char past the start marker, so it cannot begin
			// right after it. A null from the processor keeps the span, and scanning resumes after
			// the span or its replacement.
			int endIdx = b.indexOf(end, startIdx+start.length()+1);
			if (endIdx==-1) break;
			
			String result = processor.process(b, startIdx, endIdx+end.length());
			if (result!=null) b.replace(startIdx, endIdx+end.length(), result);
			else result = b.substring(startIdx, endIdx+end.length());

			pos = startIdx+result.length();
		}
	}

	public static void replace(StringBuilder b, String what, String to){
		int last = 0;
		while (true){
			int idx = b.indexOf(what, last);
			if (idx==-1) break;
			b.replace(idx, idx+what.length(), to);
			// Scanning restarts after the inserted text, so it is never scanned again.
			last = idx+to.length();
		}
	}

}

/*
 * Turns a text chat log into ChatMessage objects attached to a Session. processLogFile reads the
 * file with one line of lookahead and joins any line that does not begin with a parseable
 * timestamp onto the previous record. It passes each record to createMessage, which splits off the
 * UTC timestamp and hands the rest to parseMessageBody for classification by regex. While reading,
 * it keeps a list of visible people currently present and copies that list into every message. The
 * static currentSession field carries the session from processLogFile into parseMessageBody.
 */
package evvinor.parsing;

import evvinor.data.ChatMessage;
import evvinor.data.MessageType;
import evvinor.data.Person;
import evvinor.data.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogParser {

	/**
	 * Static, so it holds the session from the most recent processLogFile call and is shared by
	 * every caller.
	 */
	private static Session currentSession;
	/**
	 * Reads the timestamp as UTC and must consume the whole date string, unlike dateFormat.
	 */
	private static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();
	/**
	 * Only tests whether a raw line starts with a timestamp; SimpleDateFormat.parse(String) reads
	 * from the start and ignores trailing text, so "2017-08-12T13:00:17 UTC -> ..." passes.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public static void processLogFile(Session session, File sessionFile) throws FileNotFoundException, InputMismatchException {
		currentSession = session;
		Scanner scan = new Scanner(sessionFile, "ISO-8859-1");

		ArrayList<Person> peopleInSession = new ArrayList<Person>();

		// Counts records, not physical lines, because continuation lines are merged before the
		// counter advances.
		int lineNumber = 1;

		// read the log file line by line
		String lineString = null;
		String nextLine = null;
		// nextLine holds an already-read line that starts the next record; the loop runs while
		// such a line is buffered or the scanner has more.
		while (nextLine != null || scan.hasNextLine()) {
			if (nextLine != null) {
				lineString = nextLine;
				nextLine = null;
			} else {
				lineString = scan.nextLine();
			}

			// read next lines if they are not valid dates
			while (nextLine == null && scan.hasNextLine()) {
				nextLine = scan.nextLine();
				try {
					dateFormat.parse(nextLine);
				} catch (ParseException e) {
					// Continuation lines are appended with no separator, so a message split over
					// "ab" and "cd" becomes "abcd".
					lineString += nextLine; // add to the current line
					nextLine = null;
				}
			}

			ChatMessage message;
			try {
				message = createMessage(lineString, lineNumber);
			} catch (InputMismatchException e) {
				// The file is closed before the error leaves, so a bad log is not kept open.
				scan.close();
				throw e;
			}

			// GotBuddy from a visible person adds them; LogEnd empties the list; any other visible
			// sender not yet listed is added and flagged.
			if (message.getMessageType() == MessageType.GotBuddy && message.getSender().isVisible()) {
				// person got to view the session
				peopleInSession.add(message.getSender());
			} else if (message.getMessageType() == MessageType.LogEnd) {
				// everyone left without getting a buddy lost message.
				peopleInSession.clear();
			} else if (message.getSender().isVisible() && !peopleInSession.contains(message.getSender())) {
				// somebody chatted but didn't get a buddy message. that means the user was there before the session started.
				peopleInSession.add(message.getSender());
				message.setFlagged(true);
			}
			// This runs before the LostBuddy removal below, so a leaving person is still among the
			// viewers of their own leave message.
			message.getPeopleSignedIn().addAll(peopleInSession); // person can see the message

			message.getSender().addMessage(message);
			currentSession.addMessage(message);
			message.setSession(currentSession); // update message to reference session
			if (message.getMessageType() == MessageType.LostBuddy && message.getSender().isVisible()) {
				peopleInSession.remove(message.getSender());
			}
			lineNumber++;
		}
		scan.close();
	}

	/**
	 * The lazy first group stops at the first " UTC -> ", so the date is everything before it and
	 * the body everything after.
	 */
	private static Pattern messagePattern = Pattern.compile("(.*?) UTC -> (.*)");

	private static ChatMessage createMessage(String lineString, int lineNumber) throws InputMismatchException {

		// example string: "2017-08-12T13:00:17 UTC -> F in your_chat_name: fdsf"
		Matcher matcher = messagePattern.matcher(lineString);
		if (!matcher.matches()) {
			throw new InputMismatchException("Invalid line format on line " + lineNumber);
		}
		String dateString = matcher.group(1);
		String msgString = matcher.group(2);
		DateTime time;
		try {
			// A bad or partial date throws IllegalArgumentException, which is rethrown as
			// InputMismatchException so callers see one exception type.
			time = dateTimeFormatter.parseDateTime(dateString);
		} catch (IllegalArgumentException e) {
			throw new InputMismatchException("Invalid date format on line " + lineNumber + ": " + dateString);
		}
		return parseMessageBody(msgString, time, lineString, lineNumber); // msgString should never be more than one line
	}

	/**
	 * The chat pattern is tried first; for "F in your_chat_name: fdsf", group 1 is "F", group 2 is
	 * the unused chat name, and group 3 is "fdsf".
	 */
	private static Pattern chatMessagePattern = Pattern.compile("([\\w.@]*) in (\\w+): (.*)");
	private static Pattern gotBuddyMessagePattern = Pattern.compile("Got buddy ([\\w.@]*) from chat (\\w+)\\.");
	private static Pattern lostBuddyMessagePattern = Pattern.compile("Lost buddy ([\\w.@]*) from chat (\\w+)\\.");
	private static Pattern logEndMessagePattern = Pattern.compile("End of log\\.");
	private static Pattern logBeginMessagePattern = Pattern.compile("Starting log\\.");

	private static ChatMessage parseMessageBody(String msgString, DateTime time, String rawText, int lineInFile) {

		Matcher matcher = chatMessagePattern.matcher(msgString);
		if (matcher.matches()) {
			Person sender = currentSession.getPerson(matcher.group(1));
			String chat = matcher.group(3);
			return new ChatMessage(time, sender, chat, MessageType.Chat, rawText, lineInFile);
		}

		matcher = gotBuddyMessagePattern.matcher(msgString);
		if (matcher.matches()) {
			Person sender = currentSession.getPerson(matcher.group(1));
			String chat = sender.getName() + " joined";

			return new ChatMessage(time, sender, chat, MessageType.GotBuddy, rawText, lineInFile);
		}

		matcher = lostBuddyMessagePattern.matcher(msgString);
		if (matcher.matches()) {
			Person sender = currentSession.getPerson(matcher.group(1));
			String chat = sender.getName() + " left";

			return new ChatMessage(time, sender, chat, MessageType.LostBuddy, rawText, lineInFile);
		}

		matcher = logBeginMessagePattern.matcher(msgString);
		if (matcher.matches()) {
			Person systemPerson = currentSession.getPerson("System");
			return new ChatMessage(time, systemPerson, msgString, MessageType.LogBegin, rawText, lineInFile);
		}

		matcher = logEndMessagePattern.matcher(msgString);
		if (matcher.matches()) {
			Person systemPerson = currentSession.getPerson("System");
			return new ChatMessage(time, systemPerson, msgString, MessageType.LogEnd, rawText, lineInFile);
		}

		// if none of the patterns matched, message is of type "System"
		Person systemPerson = currentSession.getPerson("System");
		// Any body matching none of the five patterns, such as one whose chat name has a hyphen,
		// ends here with the whole body as its text.
		return new ChatMessage(time, systemPerson, msgString, MessageType.System, rawText, lineInFile);
	}
}

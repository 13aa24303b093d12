package ch.ralratec.lefa;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Values are implicitly public static final, so every field here is a compile-time or class-level
 * constant.
 */
public interface Constants {
	String appName = " Ralratec LEFA";

	String PAGE_ACTIONS = "ACTIONS";
	String PAGE_SERVICES = "SERVICES";
	String PAGE_CURVE = "CURVE";
	String PAGE_COURSE = "COURSE";
	String PAGE_WOUND = "WOUND";
	String PAGE_DRUGS = "DRUGS";
	String PAGE_PRESCRIPTION = "PRESCRIPTIONS";
	String PAGE_PATDETAILS = "PATDETAILS";
	String DELIMITER = ","; // Delimiter für Liste der Fälle
	String CASE_DELIMITER = "|"; // Delimiter für Fälle
	String DATABASE_TABLE_WARNINGS = "Warnings"; // database table warnings
	int QUANTITY_ENTRY = 0;
	int PRICE_ENTRY = 2;
	int TIME_ENTRY = 3;
	String IMAGE_DIR = "/LefaImages";
	int BITMAP_WIDTH = 1024; // Compressed, scaled bitmap width in Pixel for
								// picture upload (defined: max. 1024 pixels
								// wide)

	// Table identifications for unique indentification
	int PATIENT_LIST = 1;
	int SERVICES_LIST = 2;
	int USER_LIST = 3;
	int ORGUNIT_LIST = 4;
	/**
	 * Table ids are not consecutive or ordered (6 and 7 are swapped, 5, 9 and 10 are unused). They
	 * only need to stay distinct.
	 */
	int CATEGORY_LIST = 7;
	int STATION_LIST = 6;
	int TODO_LIST = 8;
	int SERVICES_LIST_NOPATIENT = 11;
	int MESSAGE_LIST = 12;
	int WARNING_LIST = 13;

	int NUMBER_OF_RECORDS = 500;
	
	String TEXT_BLOCKS_WOUND_TYPE = "WOUNDTYPE"; // identification for Text Blocks Table

	String TEXT_BLOCKS_COURSE = "COURSE"; // identification for Text Blocks

	String TEXT_BLOCKS_QUESTION = "QUESTION"; // identification for Text Blocks
												// Table
												//User question
	
	String TEXT_BLOCKS_ANSWER = "ANSWER"; // identification for Text Blocks Table
											//User answer

	String TEXT_BLOCKS_WOUNDDETAIL_TYPE = "WOUNDDETAILTYPE"; // identification for Text Blocks Table
	
	String TODO_STATUS_OPEN = "o";
	String TODO_STATUS_DONE = "d";
	String TODO_STATUS_CANCELED = "x";
	String TODO_STATUS_ALL = "a";
	
	String PERSONAL_CASE_LIST = " - Persönliche Liste"; // text to add to case list

	/**
	 * Log levels start at 1. Callers in this package only write log entries when LEFA.logLevel is
	 * non-zero.
	 */
	Integer LOGLEVEL_Error = 1;
	Integer LOGLEVEL_WARNING = 2;
	Integer LOGLEVEL_HINT = 3;
	
	Integer MODIFIED_TABLET = 1;
	Integer MODIFIED_SERVER = 2;
	
	int TAB_USERSERVICES = 0;
	int TAB_TIME_USERSERVICES = 1;
	int TAB_MATERIAL_USERSERVICES = 2;
	int TAB_ALL_SERVICES = 3;

	int TAB_MEDICAMENTS = 0;
	int TAB_ACTIONS = 1;

	//Search constants for name / first name search.
	int SEARCH_NAME_ABD_FIRSTNAME = 0;
	int SEARCH_NAME_ONLY = 1;
	int SEARCH_FIRSTNAME_ONLY = 2;

	int ISAUTHOR = 0;
	int ISRESPONCE = 1;

	// Defining Date format used
	SimpleDateFormat globalDateFormat = new SharedDateFormat("dd.MM.yy HH:mm",
			Locale.GERMAN);

	/**
	 * These are shared static instances, used by the screens and the sync tasks at once, so they
	 * are SharedDateFormats.
	 */
	SimpleDateFormat globalDateFormatSeconds = new SharedDateFormat(
			"dd.MM.yy HH:mm:ss", Locale.GERMAN);

	SimpleDateFormat globalDateFormatDateOnly = new SharedDateFormat(
			"dd.MM.yy", Locale.GERMAN);

	SimpleDateFormat globalDateFormatTimeOnly = new SharedDateFormat("HH:mm",
			Locale.GERMAN);

	/**
	 * Fixed-width 17-digit output, so the strings sort in time order when compared as text.
	 */
	SimpleDateFormat globalDateFormatMillies = new SharedDateFormat("yyyyMMddHHmmssSSS",
			Locale.GERMAN);

	/**
	 * A SimpleDateFormat keeps its calendar between calls, so one shared by several threads
	 * formats and parses under its own lock.
	 */
	class SharedDateFormat extends SimpleDateFormat {
		SharedDateFormat(String pattern, Locale locale) {
			super(pattern, locale);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	}

int QA_QUESTION = 0;
int QA_ANSWER = 1;

}

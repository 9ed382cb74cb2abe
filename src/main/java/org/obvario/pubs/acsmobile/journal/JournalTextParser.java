/*
 * Parses pipe-delimited text, one journal per line, into Journal objects. Lines starting with the
 * header or trailer prefix are skipped. Each other line must split into exactly three fields, and
 * its first field, the coden, must be six characters long. A single bad line, including a blank
 * one, aborts the whole parse with a JournalParseException.
 */
package org.obvario.pubs.acsmobile.journal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.obvario.pubs.acsmobile.Journal;

public class JournalTextParser implements JournalParser {

  /**
   * Field positions within a line: coden, then name, then abbreviated name.
   */
  private static final int ABBREVIATED_NAME = 2;
  private static final int NAME = 1;
  private static final int CODEN = 0;

  private static final int EXPECTED_NUMBER_OF_TOKENS = 3;
  private static final int CODEN_LENGTH = 6;

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Journal> getJournals(InputStream is) throws JournalParseException {
    // 50 is only the initial capacity; the list grows past it.
    List<Journal> journals = new ArrayList<Journal>(50);
    BufferedReader reader = null;

    try {
      // Uses the platform default charset. The caller owns the stream and closes it.
      reader = new BufferedReader(new InputStreamReader(is));

      String line;

      while ((line = reader.readLine()) != null) {
        // Skip the header and trailer lines.
        if (!line.startsWith("CODEN|NAME|ANAME") && !line.startsWith("END|END|END")) {
          Journal journal = parseJournal(line);

          journals.add(journal);
        }
      }
    } catch (IOException e) {
      throw new JournalParseException("Error parsing text: ", e);
    }

    return journals;
  }

  /**
   * Create a journal entry object from the journal line. Expects the format: coden|journalName|abbreviatedJournalName
   *
   * @param journalLine
   * @return
   * @throws JournalParseException
   */
  private Journal parseJournal(String journalLine) throws JournalParseException {
    // String.split drops trailing empty fields. "ABCDEF|Name of X|J. X" gives 3 tokens,
    // "ABCDEF|Name|" gives 2, and an empty line gives 1, so the last two are rejected.
    String[] tokens = journalLine.split("\\|");

    if (tokens.length != EXPECTED_NUMBER_OF_TOKENS) {
      throw new JournalParseException("Invalid number of tokens found, expected: " + EXPECTED_NUMBER_OF_TOKENS + ", but got: "
          + tokens.length);
    }

    // For example, a coden of "ABC" has length 3, not 6, and is rejected.
    if (tokens[CODEN].length() != CODEN_LENGTH) {
      throw new JournalParseException("Invalid coden found: " + tokens[CODEN] + " must be " + CODEN_LENGTH + " characters");
    }

    // Plug the tokens into the Journal object.
    Journal journal = new Journal();
    journal.setCoden(tokens[CODEN]);
    journal.setName(tokens[NAME]);
    journal.setAbbreviatedName(tokens[ABBREVIATED_NAME]);

    return journal;
  }
}

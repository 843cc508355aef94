// Stand-in for the Snowflake Streaming Ingest insert response: the rows of one insertRows call that the
// database rejected, each with its content and the database's message.
package net.snowflake.ingest.streaming;

import java.util.ArrayList;
import java.util.List;

public class InsertValidationResponse {

	private final List<InsertError> insertErrors = new ArrayList<>();

	void addError(InsertError error) {
		insertErrors.add(error);
	}

	public boolean hasErrors() {
		return !insertErrors.isEmpty();
	}

	public int getErrorRowCount() {
		return insertErrors.size();
	}

	public List<InsertError> getInsertErrors() {
		return insertErrors;
	}

	public static class InsertError {
		private final Object rowContent;
		private final String message;

		InsertError(Object rowContent, String message) {
			this.rowContent = rowContent;
			this.message = message;
		}

		public Object getRowContent() {
			return rowContent;
		}

		public String getMessage() {
			return message;
		}
	}
}

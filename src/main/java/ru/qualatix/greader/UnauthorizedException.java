package ru.qualatix.greader;

import java.io.IOException;

/**
 * The server refused the auth token (HTTP 401). The account has to log in again.
 */
public class UnauthorizedException extends IOException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message);
	}
}

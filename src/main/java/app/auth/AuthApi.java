package app.auth;

import credentials.AuthApiInterface;

/**
 * Adds no members of its own beyond AuthApiInterface.
 */
public final class AuthApi implements AuthApiInterface {
}

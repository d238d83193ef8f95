package me.lorlato.params;

import oauth.signpost.http.HttpParameters;

/**
 * Request parameters by name, each name with its sorted values.
 */
public final class ParamList extends HttpParameters {
}

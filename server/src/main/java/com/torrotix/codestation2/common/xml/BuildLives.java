package com.torrotix.codestation2.common.xml;

/**
 * A message element of the client protocol, made by ObjectFactory; no code reads its content.
 */
public class BuildLives {
}

package com.evsara.snsutils;

import org.atteo.evo.inflector.English;

public class EvoEnglishInflector extends English {
}

package com.braberix.headstart.heft.frames;

public class ControlCharacters extends Dle {
}

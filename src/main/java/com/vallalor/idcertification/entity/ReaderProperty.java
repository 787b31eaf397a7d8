package com.vallalor.idcertification.entity;

/**
 * The reader as the auth request describes it.
 */
public class ReaderProperty {
    public String Name;
    public String Model;
    public String SerialNumber;
    public String Version;
    public String Date;
    public String NetWork;
    public int readerType;
}

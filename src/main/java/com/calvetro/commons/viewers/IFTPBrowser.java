package com.calvetro.commons.viewers;

public interface IFTPBrowser {
}

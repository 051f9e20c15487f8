package com.garravan.irt.dao.exception;

public class ApplicationDaoException extends RuntimeException {
}

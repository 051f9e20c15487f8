package com.garravan.irt.dao.dto;

public class TrackedObjectInitializationParameters {
}

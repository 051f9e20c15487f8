package com.garravan.irt.dao.initialization;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IntegrationObjectModelInitializationService {
}

package com.torvirex.Camly.service.managers

package com.elmevel.ai.playerapi.ipc;

parcelable ChannelDto;

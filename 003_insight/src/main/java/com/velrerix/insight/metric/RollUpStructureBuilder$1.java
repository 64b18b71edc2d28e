package com.velrerix.insight.metric;

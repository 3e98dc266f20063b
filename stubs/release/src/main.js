cc.log("game script 1.0.1");
